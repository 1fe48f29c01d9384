package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A Linkc parking ticket as returned by the ticket consultation. The value is a decimal string in reais
 * (for example "12.50") and the entry date a server date string ("yyyy-MM-dd'T'HH:mm:ss").
 */
public class Ticket implements Parcelable {

    public String numero;
    public String placa;
    public String codigoGaragem;
    public String dataEntrada;
    public String valor;
    public int tempoPermanencia;
    public boolean promocaoDisponivel;
    public boolean descontoAplicado;
    public boolean descontoDisponivel;
    public PromocaoEstacionamentoLinkc promocao;
    public ArrayList<CupomFiscal> cupons;

    public Ticket() {
    }

    protected Ticket(Parcel in) {
        numero = in.readString();
        placa = in.readString();
        codigoGaragem = in.readString();
        dataEntrada = in.readString();
        valor = in.readString();
        tempoPermanencia = in.readInt();
        promocaoDisponivel = in.readByte() != 0;
        descontoAplicado = in.readByte() != 0;
        descontoDisponivel = in.readByte() != 0;
        promocao = in.readParcelable(PromocaoEstacionamentoLinkc.class.getClassLoader());
        cupons = in.createTypedArrayList(CupomFiscal.CREATOR);
    }

    /**
     * Length of stay, as reported by the server.
     */
    public int getTempoPermanencia() {
        return tempoPermanencia;
    }

    /**
     * What a ticket consultation sends along with the ticket number: the length of stay.
     */
    public int getDadosConsulta() {
        return tempoPermanencia;
    }

    /**
     * True when a promotion is attached to the ticket and the server applied its discount.
     */
    public boolean temDesconto() {
        return promocao != null && descontoAplicado;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(numero);
        dest.writeString(placa);
        dest.writeString(codigoGaragem);
        dest.writeString(dataEntrada);
        dest.writeString(valor);
        dest.writeInt(tempoPermanencia);
        dest.writeByte((byte) (promocaoDisponivel ? 1 : 0));
        dest.writeByte((byte) (descontoAplicado ? 1 : 0));
        dest.writeByte((byte) (descontoDisponivel ? 1 : 0));
        dest.writeParcelable(promocao, flags);
        dest.writeTypedList(cupons);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Ticket> CREATOR = new Creator<Ticket>() {
        @Override
        public Ticket createFromParcel(Parcel in) {
            return new Ticket(in);
        }

        @Override
        public Ticket[] newArray(int size) {
            return new Ticket[size];
        }
    };
}
