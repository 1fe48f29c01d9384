package br.com.ralratro.mbframeworkestacionamento.modelo;

/**
 * The WPS garage the host app activates in MBFrameworkEstacionamento.
 */
public class MBGaragemWPS {

    private final int garagemId;

    public MBGaragemWPS(int garagemId) {
        this.garagemId = garagemId;
    }

    public int getGaragemId() {
        return garagemId;
    }
}
