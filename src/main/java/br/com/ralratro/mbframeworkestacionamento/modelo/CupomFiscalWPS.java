package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A fiscal receipt QR code sent with a WPS ticket for a promotion. The server answers whether it is
 * valid, its value in reais and an error message, which is empty for a valid receipt.
 */
public class CupomFiscalWPS implements Parcelable {

    public String qrCode;
    public boolean valido;
    public double valor;
    public String mensagemErro = "";

    public CupomFiscalWPS() {
    }

    protected CupomFiscalWPS(Parcel in) {
        qrCode = in.readString();
        valido = in.readByte() != 0;
        valor = in.readDouble();
        mensagemErro = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(qrCode);
        dest.writeByte((byte) (valido ? 1 : 0));
        dest.writeDouble(valor);
        dest.writeString(mensagemErro);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CupomFiscalWPS> CREATOR = new Creator<CupomFiscalWPS>() {
        @Override
        public CupomFiscalWPS createFromParcel(Parcel in) {
            return new CupomFiscalWPS(in);
        }

        @Override
        public CupomFiscalWPS[] newArray(int size) {
            return new CupomFiscalWPS[size];
        }
    };
}
