package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A fiscal receipt code sent with a Linkc ticket for a promotion. The server answers whether it is
 * valid and, if not, why.
 */
public class CupomFiscal implements Parcelable {

    public String codigo;
    public boolean valido;
    public String mensagem;

    public CupomFiscal() {
    }

    protected CupomFiscal(Parcel in) {
        codigo = in.readString();
        valido = in.readByte() != 0;
        mensagem = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(codigo);
        dest.writeByte((byte) (valido ? 1 : 0));
        dest.writeString(mensagem);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CupomFiscal> CREATOR = new Creator<CupomFiscal>() {
        @Override
        public CupomFiscal createFromParcel(Parcel in) {
            return new CupomFiscal(in);
        }

        @Override
        public CupomFiscal[] newArray(int size) {
            return new CupomFiscal[size];
        }
    };
}
