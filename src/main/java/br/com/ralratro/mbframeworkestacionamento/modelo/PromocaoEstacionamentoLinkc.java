/*
 * Holds one Linkc parking promotion, which cannot change after construction, so it can be passed
 * between screens as a Parcelable. Android rebuilds it through CREATOR, which calls the parcel
 * constructor. That constructor reads the four fields in the same order writeToParcel writes them.
 */
package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Linkc parking promotion (discount) offered for a ticket: id, title, description and rules.
 */
public class PromocaoEstacionamentoLinkc implements Parcelable {

    /**
     * All four fields are final, so a promotion changes only by building a new instance.
     */
    private final int idPromocao;
    private final String titulo;
    private final String descricao;
    private final String regulamento;

    public PromocaoEstacionamentoLinkc(int idPromocao, String titulo, String descricao, String regulamento) {
        this.idPromocao = idPromocao;
        this.titulo = titulo;
        this.descricao = descricao;
        this.regulamento = regulamento;
    }

    /**
     * The read order must match writeToParcel exactly. Adding a field means adding it at the same
     * position in both methods, or later values are read into the wrong fields.
     */
    protected PromocaoEstacionamentoLinkc(Parcel in) {
        idPromocao = in.readInt();
        titulo = in.readString();
        descricao = in.readString();
        regulamento = in.readString();
    }

    public int getIdPromocao() {
        return idPromocao;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getDescricao() {
        return descricao;
    }

    public String getRegulamento() {
        return regulamento;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id goes first as an int, then the three strings, in the order the parcel constructor
        // reads them back.
        dest.writeInt(idPromocao);
        dest.writeString(titulo);
        dest.writeString(descricao);
        dest.writeString(regulamento);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written to the parcel.
        return 0;
    }

    /**
     * Android uses this field to recreate promotions from a parcel, for example when one is passed
     * in an Intent extra.
     */
    public static final Creator<PromocaoEstacionamentoLinkc> CREATOR = new Creator<PromocaoEstacionamentoLinkc>() {
        @Override
        public PromocaoEstacionamentoLinkc createFromParcel(Parcel in) {
            return new PromocaoEstacionamentoLinkc(in);
        }

        @Override
        public PromocaoEstacionamentoLinkc[] newArray(int size) {
            return new PromocaoEstacionamentoLinkc[size];
        }
    };
}
