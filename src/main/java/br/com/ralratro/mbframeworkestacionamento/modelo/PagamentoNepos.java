package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Nepos payment: the answer of the payment verification and of the payment-status query, and an
 * entry of the statement kept on the device. Status 6 means the payment is complete. Dates are server
 * date strings ("yyyy-MM-dd'T'HH:mm:ss") and the value a decimal string in reais.
 */
public class PagamentoNepos implements Parcelable {

    public String id;
    public String codigoTransacao;
    public String numeroTicket;
    public String dataPagamento;
    public String valor;
    public String dataEntrada;
    public String dataSaida;
    public int tipoPagamento;
    public int status;

    public PagamentoNepos() {
    }

    protected PagamentoNepos(Parcel in) {
        id = in.readString();
        codigoTransacao = in.readString();
        numeroTicket = in.readString();
        dataPagamento = in.readString();
        valor = in.readString();
        dataEntrada = in.readString();
        dataSaida = in.readString();
        tipoPagamento = in.readInt();
        status = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(codigoTransacao);
        dest.writeString(numeroTicket);
        dest.writeString(dataPagamento);
        dest.writeString(valor);
        dest.writeString(dataEntrada);
        dest.writeString(dataSaida);
        dest.writeInt(tipoPagamento);
        dest.writeInt(status);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PagamentoNepos> CREATOR = new Creator<PagamentoNepos>() {
        @Override
        public PagamentoNepos createFromParcel(Parcel in) {
            return new PagamentoNepos(in);
        }

        @Override
        public PagamentoNepos[] newArray(int size) {
            return new PagamentoNepos[size];
        }
    };
}
