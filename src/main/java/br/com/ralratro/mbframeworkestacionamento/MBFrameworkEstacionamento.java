package br.com.ralratro.mbframeworkestacionamento;

import android.content.Context;

import br.com.ralratro.mbframeworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBGaragemLinkc;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBGaragemNepos;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBGaragemWPS;

/**
 * Entry point the host app configures when it starts: client code, plate, the active garage (WPS,
 * Linkc or Nepos), the server address, the listeners and a few display options. The screens read it
 * through getInstance. The state lives in memory for the life of the process.
 */
public final class MBFrameworkEstacionamento {

    public static final int WPS = 0;
    public static final int LINKC = 1;
    public static final int NEPOS = 2;

    private static MBFrameworkEstacionamento instancia;

    private String codigoCliente;
    private String placa;
    private String trackingId;
    private String enderecoServidor;
    private boolean esconderPoweredBy;
    private boolean adicaoCupomAtivado;
    private boolean consultaPlacaManual;
    private int valorMinimoPagamentoComPromoWPS;
    private MBCupomEstacionamentoWPS cupomEstacionamentoWPSAplicado;

    /**
     * WPS, LINKC or NEPOS, following the last garage set; -1 while no garage is set.
     */
    private int estacionamentoAtivado = -1;
    private MBGaragemWPS garagemWPS;
    private MBGaragemLinkc garagemLinkc;
    private MBGaragemNepos garagemNepos;

    private MBFrameworkEstacionamentoWPSListener wpsListener;
    private MBFrameworkEstacionamentoLinkcListener linkcListener;
    private MBFrameworkEstacionamentoNeposListener neposListener;
    private MBFrameworkEstacionamentoFirebaseListener firebaseListener;

    private MBFrameworkEstacionamento() {
    }

    public static synchronized MBFrameworkEstacionamento getInstance(Context context) {
        if (instancia == null) {
            instancia = new MBFrameworkEstacionamento();
        }
        return instancia;
    }

    public String getCodigoCliente() {
        return codigoCliente;
    }

    public void setCodigoCliente(String codigoCliente) {
        this.codigoCliente = codigoCliente;
    }

    public String getPlaca() {
        return placa;
    }

    public void setPlaca(String placa) {
        this.placa = placa;
    }

    /**
     * Tracking events are sent only when this id is set and not empty.
     */
    public String getTrackingId() {
        return trackingId;
    }

    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Base address of the parking server, for example "http://host:8089".
     */
    public String getEnderecoServidor() {
        return enderecoServidor;
    }

    public void setEnderecoServidor(String enderecoServidor) {
        this.enderecoServidor = enderecoServidor;
    }

    public boolean deveEsconderPoweredBy() {
        return esconderPoweredBy;
    }

    public void setEsconderPoweredBy(boolean esconderPoweredBy) {
        this.esconderPoweredBy = esconderPoweredBy;
    }

    public boolean isAdicaoCupomAtivado() {
        return adicaoCupomAtivado;
    }

    public void setAdicaoCupomAtivado(boolean adicaoCupomAtivado) {
        this.adicaoCupomAtivado = adicaoCupomAtivado;
    }

    /**
     * True when the plate was typed by the user rather than taken from the host app.
     */
    public boolean consultaPlacaManual() {
        return consultaPlacaManual;
    }

    public void setConsultaPlacaManual(boolean consultaPlacaManual) {
        this.consultaPlacaManual = consultaPlacaManual;
    }

    /**
     * Minimum WPS payment in cents when a promotion or coupon applies; 0 turns the exemption off.
     */
    public int getValorMinimoPagamentoComPromoWPS() {
        return valorMinimoPagamentoComPromoWPS;
    }

    public void setValorMinimoPagamentoComPromoWPS(int valorMinimoPagamentoComPromoWPS) {
        this.valorMinimoPagamentoComPromoWPS = valorMinimoPagamentoComPromoWPS;
    }

    public MBCupomEstacionamentoWPS getCupomEstacionamentoWPSAplicado() {
        return cupomEstacionamentoWPSAplicado;
    }

    /**
     * @param cupom the coupon applied to the WPS ticket, or null to clear it
     */
    public void setCupomEstacionamentoWPSAplicado(MBCupomEstacionamentoWPS cupom) {
        this.cupomEstacionamentoWPSAplicado = cupom;
    }

    public int getEstacionamentoAtivado() {
        return estacionamentoAtivado;
    }

    public MBGaragemWPS getMBGaragemWPS() {
        return garagemWPS;
    }

    /**
     * Also makes WPS the active parking provider.
     */
    public void setMBGaragemWPS(MBGaragemWPS garagemWPS) {
        this.garagemWPS = garagemWPS;
        this.estacionamentoAtivado = WPS;
    }

    public MBGaragemLinkc getMBGaragemLinkc() {
        return garagemLinkc;
    }

    /**
     * Also makes Linkc the active parking provider.
     */
    public void setMBGaragemLinkc(MBGaragemLinkc garagemLinkc) {
        this.garagemLinkc = garagemLinkc;
        this.estacionamentoAtivado = LINKC;
    }

    public MBGaragemNepos getMBGaragemNepos() {
        return garagemNepos;
    }

    /**
     * Also makes Nepos the active parking provider.
     */
    public void setMBGaragemNepos(MBGaragemNepos garagemNepos) {
        this.garagemNepos = garagemNepos;
        this.estacionamentoAtivado = NEPOS;
    }

    public MBFrameworkEstacionamentoWPSListener getWPSListener() {
        return wpsListener;
    }

    public void setWPSListener(MBFrameworkEstacionamentoWPSListener wpsListener) {
        this.wpsListener = wpsListener;
    }

    public MBFrameworkEstacionamentoLinkcListener getLinkcListener() {
        return linkcListener;
    }

    public void setLinkcListener(MBFrameworkEstacionamentoLinkcListener linkcListener) {
        this.linkcListener = linkcListener;
    }

    public MBFrameworkEstacionamentoNeposListener getNeposListener() {
        return neposListener;
    }

    public void setNeposListener(MBFrameworkEstacionamentoNeposListener neposListener) {
        this.neposListener = neposListener;
    }

    /**
     * Receives every analytics event of the framework; without it no event is sent.
     */
    public MBFrameworkEstacionamentoFirebaseListener getFirebaseListener() {
        return firebaseListener;
    }

    public void setFirebaseListener(MBFrameworkEstacionamentoFirebaseListener firebaseListener) {
        this.firebaseListener = firebaseListener;
    }
}
