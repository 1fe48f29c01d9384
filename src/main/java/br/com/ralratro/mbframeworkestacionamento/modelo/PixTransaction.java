/*
 * Carries a WPS Pix charge between screens as a Parcelable. The parcel constructor reads the
 * fields in exactly the order writeToParcel writes them, so both must change together.
 */
package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A WPS Pix charge: the transaction id, the Pix code the user pays with, its expiry, and the ticket
 * being paid.
 */
public class PixTransaction implements Parcelable {

    /**
     * PixChargeRequest leaves this null, so the caller must attach the ticket before the
     * transaction is parcelled.
     */
    public TicketWPS ticket;
    public String idTransacao;
    public String codigoPix;
    public Date dataExpiracao;

    public PixTransaction() {
    }

    protected PixTransaction(Parcel in) {
        ticket = in.readParcelable(TicketWPS.class.getClassLoader());
        idTransacao = in.readString();
        codigoPix = in.readString();
        // -1 is the marker writeToParcel uses for a missing expiry, so a null date comes back as
        // null.
        long expiracao = in.readLong();
        dataExpiracao = expiracao == -1 ? null : new Date(expiracao);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(ticket, flags);
        dest.writeString(idTransacao);
        dest.writeString(codigoPix);
        // The Date is stored as epoch milliseconds in one long.
        dest.writeLong(dataExpiracao != null ? dataExpiracao.getTime() : -1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PixTransaction> CREATOR = new Creator<PixTransaction>() {
        @Override
        public PixTransaction createFromParcel(Parcel in) {
            return new PixTransaction(in);
        }

        @Override
        public PixTransaction[] newArray(int size) {
            return new PixTransaction[size];
        }
    };
}
