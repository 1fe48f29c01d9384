package br.com.ralratro.mbframeworkestacionamento;

/**
 * Cancel of the progress of the re-query made after a card error: stops that request.
 */
public class CancelarNovaConsultaListener extends CancelarConsultaListener {

    public CancelarNovaConsultaListener(PagarTicketNeposActivity activity) {
        super(activity);
    }
}
