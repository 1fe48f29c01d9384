package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A WPS parking promotion (discount) offered for a ticket. A fiscal-receipt promotion ({@link #isCupom()})
 * asks for receipts up to its target value; the discount type "MUDANCA_TARIFA" switches the price table.
 */
public class PromocaoEstacionamentoWPS implements Parcelable {

    private final int idPromocao;
    private String titulo;
    private final String descricao;
    private final String regulamento;
    private final String imagem;
    private final Date dataValidade;
    private final boolean cupom;
    private final float valorAlvo;
    private final String tipoDesconto;

    /**
     * @param imagem       image URL, or empty
     * @param dataValidade end of validity, or null when there is none
     * @param cupom        true for a fiscal-receipt promotion
     * @param valorAlvo    value the receipts have to reach
     * @param tipoDesconto discount type, for example "MUDANCA_TARIFA"
     */
    public PromocaoEstacionamentoWPS(int idPromocao, String titulo, String descricao, String regulamento, String imagem,
                                     Date dataValidade, boolean cupom, float valorAlvo, String tipoDesconto) {
        this.idPromocao = idPromocao;
        this.titulo = titulo;
        this.descricao = descricao;
        this.regulamento = regulamento;
        this.imagem = imagem;
        this.dataValidade = dataValidade;
        this.cupom = cupom;
        this.valorAlvo = valorAlvo;
        this.tipoDesconto = tipoDesconto;
    }

    protected PromocaoEstacionamentoWPS(Parcel in) {
        idPromocao = in.readInt();
        titulo = in.readString();
        descricao = in.readString();
        regulamento = in.readString();
        imagem = in.readString();
        long validade = in.readLong();
        dataValidade = validade == -1 ? null : new Date(validade);
        cupom = in.readByte() != 0;
        valorAlvo = in.readFloat();
        tipoDesconto = in.readString();
    }

    public int getIdPromocao() {
        return idPromocao;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getDescricao() {
        return descricao;
    }

    public String getRegulamento() {
        return regulamento;
    }

    public String getImagem() {
        return imagem;
    }

    public Date getDataValidade() {
        return dataValidade;
    }

    public boolean isCupom() {
        return cupom;
    }

    public float getValorAlvo() {
        return valorAlvo;
    }

    public String getTipoDesconto() {
        return tipoDesconto;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(idPromocao);
        dest.writeString(titulo);
        dest.writeString(descricao);
        dest.writeString(regulamento);
        dest.writeString(imagem);
        dest.writeLong(dataValidade != null ? dataValidade.getTime() : -1);
        dest.writeByte((byte) (cupom ? 1 : 0));
        dest.writeFloat(valorAlvo);
        dest.writeString(tipoDesconto);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PromocaoEstacionamentoWPS> CREATOR = new Creator<PromocaoEstacionamentoWPS>() {
        @Override
        public PromocaoEstacionamentoWPS createFromParcel(Parcel in) {
            return new PromocaoEstacionamentoWPS(in);
        }

        @Override
        public PromocaoEstacionamentoWPS[] newArray(int size) {
            return new PromocaoEstacionamentoWPS[size];
        }
    };
}
