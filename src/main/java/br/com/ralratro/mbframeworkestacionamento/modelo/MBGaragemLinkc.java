package br.com.ralratro.mbframeworkestacionamento.modelo;

/**
 * The Linkc garage the host app activates in MBFrameworkEstacionamento.
 */
public class MBGaragemLinkc {

    private final String nomeGaragem;

    public MBGaragemLinkc(String nomeGaragem) {
        this.nomeGaragem = nomeGaragem;
    }

    public String getNomeGaragem() {
        return nomeGaragem;
    }
}
