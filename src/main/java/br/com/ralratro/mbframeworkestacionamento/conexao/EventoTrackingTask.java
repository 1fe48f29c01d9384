/*
 * Reports the outcome of another request as a POST to the active provider's events path. The
 * constructor copies that request's provider error code and HTTP status. The caller fills falha,
 * mensagem and resposta before executar(), and montarCorpo reads them later on the background
 * thread.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import br.com.ralratro.mbframeworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.mbframeworkestacionamento.util.DateFormatUtils;

/**
 * Sends a tracking event about a finished request ("consulta_ticket" or "pagamento_ticket") to the
 * active provider's server, with the configured tracking id, the client, the ticket and, for a
 * failure, the message and the raw answer. Nothing is sent without a tracking id. No listener hears
 * of it.
 */
public class EventoTrackingTask extends ConexaoRequest {

    public boolean falha;
    public String mensagem;
    /**
     * This field is separate from the base class's private answer: getResposta() and
     * getStatusHttp() on this task still report the tracking call's own answer.
     */
    public String resposta;
    public int errorCode;
    public int statusHttp;

    private final ConexaoRequest requisicao;
    private final String tipo;
    private final String codigoCliente;
    private final String idTicket;

    public EventoTrackingTask(Context contexto, ConexaoRequest requisicao, String tipo, String codigoCliente, String idTicket) {
        super(contexto, null);
        this.requisicao = requisicao;
        this.tipo = tipo;
        this.codigoCliente = codigoCliente;
        this.idTicket = idTicket;
        // Copied at construction, so the source request should already have finished; running it
        // again later would reset its values but not these.
        this.errorCode = requisicao.getCodigoErro();
        this.statusHttp = requisicao.getStatusHttp();
    }

    @Override
    public void executar() {
        String trackingId = framework().getTrackingId();
        // With no tracking id, nothing is queued; resultado stays null and erro stays at its
        // initial empty value.
        if (trackingId != null && !trackingId.isEmpty()) {
            super.executar();
        }
    }

    @Override
    protected String getCaminho() {
        int ativo = framework().getEstacionamentoAtivado();
        if (ativo == MBFrameworkEstacionamento.LINKC) {
            return "/linkc/eventos";
        }
        // Any value other than LINKC or NEPOS goes to the WPS path.
        return ativo == MBFrameworkEstacionamento.NEPOS ? "/nepos/eventos" : "/wps/eventos";
    }

    @Override
    protected JSONObject montarCorpo() throws JSONException {
        JSONObject corpo = new JSONObject();
        corpo.put("trackingId", framework().getTrackingId());
        corpo.put("tipo", tipo);
        corpo.put("codigoCliente", codigoCliente);
        corpo.put("ticket", idTicket);
        // The simple class name, for example "CardPaymentRequest", tells the server which request
        // the event describes.
        corpo.put("requisicao", requisicao.getClass().getSimpleName());
        corpo.put("falha", falha);
        corpo.put("mensagem", mensagem);
        corpo.put("resposta", resposta);
        corpo.put("codigoErro", errorCode);
        corpo.put("statusHttp", statusHttp);
        // Time of sending, formatted in the device's time zone.
        corpo.put("data", new SimpleDateFormat(DateFormatUtils.FORMATO_SERVIDOR, Locale.US).format(new Date()));
        return corpo;
    }

    @Override
    protected Object lerResultado(JSONObject json) {
        // Since the listener is null, this id only lands in resultado and nobody is notified.
        return ConversorJson.texto(json, "id");
    }
}
