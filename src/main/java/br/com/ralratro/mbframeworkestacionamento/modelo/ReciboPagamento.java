/*
 * Holds one card payment receipt as eight public strings and lets Android pass it between
 * components as a Parcelable. writeToParcel writes the fields in a fixed order, the protected
 * constructor reads them back in that same order, and CREATOR is the entry point the platform uses
 * to call that constructor.
 */
package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Receipt of a Linkc card payment. The value is a decimal string in reais (for example "12.50");
 * the encrypted card is filled when the server stored the card, and is empty otherwise.
 */
public class ReciboPagamento implements Parcelable {

    public String idTransacao;
    public String dataPagamento;
    public String valor;
    public String bandeira;
    public String codigoAutorizacao;
    public String nomeEstacionamento;
    public String cartaoCriptografado;
    public String documento;

    public ReciboPagamento() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. Adding or moving a field in one without the
     * other shifts every later string into the wrong field.
     */
    protected ReciboPagamento(Parcel in) {
        idTransacao = in.readString();
        dataPagamento = in.readString();
        valor = in.readString();
        bandeira = in.readString();
        codigoAutorizacao = in.readString();
        nomeEstacionamento = in.readString();
        cartaoCriptografado = in.readString();
        documento = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idTransacao);
        dest.writeString(dataPagamento);
        dest.writeString(valor);
        dest.writeString(bandeira);
        dest.writeString(codigoAutorizacao);
        dest.writeString(nomeEstacionamento);
        dest.writeString(cartaoCriptografado);
        dest.writeString(documento);
    }

    @Override
    public int describeContents() {
        // Zero, since none of the fields is a file descriptor.
        return 0;
    }

    public static final Creator<ReciboPagamento> CREATOR = new Creator<ReciboPagamento>() {
        @Override
        public ReciboPagamento createFromParcel(Parcel in) {
            return new ReciboPagamento(in);
        }

        @Override
        public ReciboPagamento[] newArray(int size) {
            return new ReciboPagamento[size];
        }
    };
}
