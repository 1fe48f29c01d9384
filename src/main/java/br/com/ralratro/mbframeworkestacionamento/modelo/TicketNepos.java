package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Nepos parking ticket. Value and discount are in reais; the entry date and the payment deadline
 * are server date strings ("yyyy-MM-dd'T'HH:mm:ss").
 */
public class TicketNepos implements Parcelable {

    public String numero;
    public String dataEntrada;
    public String dataLimitePagamento;
    public double valor;
    public double desconto;

    public TicketNepos() {
    }

    protected TicketNepos(Parcel in) {
        numero = in.readString();
        dataEntrada = in.readString();
        dataLimitePagamento = in.readString();
        valor = in.readDouble();
        desconto = in.readDouble();
    }

    /**
     * Full value in reais, as text: 12.5 gives "12.5".
     */
    public String getValor() {
        return String.valueOf(valor);
    }

    /**
     * Value left to pay in reais (value minus discount), as text.
     */
    public String getValorAPagar() {
        return String.valueOf(valor - desconto);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(numero);
        dest.writeString(dataEntrada);
        dest.writeString(dataLimitePagamento);
        dest.writeDouble(valor);
        dest.writeDouble(desconto);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TicketNepos> CREATOR = new Creator<TicketNepos>() {
        @Override
        public TicketNepos createFromParcel(Parcel in) {
            return new TicketNepos(in);
        }

        @Override
        public TicketNepos[] newArray(int size) {
            return new TicketNepos[size];
        }
    };
}
