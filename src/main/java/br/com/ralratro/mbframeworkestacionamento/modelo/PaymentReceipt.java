package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Receipt of a WPS Pix payment, handed back by the Pix screen: transaction id, authorization code,
 * payment date and the amount paid in cents.
 */
public class PaymentReceipt implements Parcelable {

    public String idTransacao;
    public String codigoAutorizacao;
    public Date dataPagamento;
    public int valor;

    public PaymentReceipt() {
    }

    protected PaymentReceipt(Parcel in) {
        idTransacao = in.readString();
        codigoAutorizacao = in.readString();
        long pagamento = in.readLong();
        dataPagamento = pagamento == -1 ? null : new Date(pagamento);
        valor = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idTransacao);
        dest.writeString(codigoAutorizacao);
        dest.writeLong(dataPagamento != null ? dataPagamento.getTime() : -1);
        dest.writeInt(valor);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PaymentReceipt> CREATOR = new Creator<PaymentReceipt>() {
        @Override
        public PaymentReceipt createFromParcel(Parcel in) {
            return new PaymentReceipt(in);
        }

        @Override
        public PaymentReceipt[] newArray(int size) {
            return new PaymentReceipt[size];
        }
    };
}
