/*
 * Pix charge for one Nepos ticket that Android can pass between components as a Parcelable. The
 * nested ticket goes through writeParcelable and readParcelable with the TicketNepos class loader,
 * and the expiry travels as epoch milliseconds with -1 standing for no date. The constructor reads
 * the four values in the order writeToParcel writes them.
 */
package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A Nepos Pix charge: the transaction id, the Pix code the user pays with, its expiry, and the ticket
 * being paid.
 */
public class TransacaoPixNepos implements Parcelable {

    public TicketNepos ticket;
    public String idTransacao;
    public String codigoPix;
    public Date dataExpiracao;

    public TransacaoPixNepos() {
    }

    protected TransacaoPixNepos(Parcel in) {
        ticket = in.readParcelable(TicketNepos.class.getClassLoader());
        idTransacao = in.readString();
        codigoPix = in.readString();
        long expiracao = in.readLong();
        // -1 is the marker written for a null expiry, so it is turned back into null.
        dataExpiracao = expiracao == -1 ? null : new Date(expiracao);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(ticket, flags);
        dest.writeString(idTransacao);
        dest.writeString(codigoPix);
        dest.writeLong(dataExpiracao != null ? dataExpiracao.getTime() : -1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TransacaoPixNepos> CREATOR = new Creator<TransacaoPixNepos>() {
        @Override
        public TransacaoPixNepos createFromParcel(Parcel in) {
            return new TransacaoPixNepos(in);
        }

        @Override
        public TransacaoPixNepos[] newArray(int size) {
            return new TransacaoPixNepos[size];
        }
    };
}
