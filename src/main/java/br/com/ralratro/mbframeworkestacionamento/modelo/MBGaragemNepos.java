package br.com.ralratro.mbframeworkestacionamento.modelo;

/**
 * The Nepos garage the host app activates in MBFrameworkEstacionamento: the parking id sent with
 * payments, the aggregator id that keys the saved card and the statement on the device, and how many
 * days of receipts the statement shows.
 */
public class MBGaragemNepos {

    private final String idEstacionamento;
    private final String agregadorIdEstacionamento;
    private final int limiteDiasComprovantes;

    public MBGaragemNepos(String idEstacionamento, String agregadorIdEstacionamento, int limiteDiasComprovantes) {
        this.idEstacionamento = idEstacionamento;
        this.agregadorIdEstacionamento = agregadorIdEstacionamento;
        this.limiteDiasComprovantes = limiteDiasComprovantes;
    }

    public String getIdEstacionamento() {
        return idEstacionamento;
    }

    public String getAgregadorIdEstacionamento() {
        return agregadorIdEstacionamento;
    }

    public int getLimiteDiasComprovantes() {
        return limiteDiasComprovantes;
    }
}
