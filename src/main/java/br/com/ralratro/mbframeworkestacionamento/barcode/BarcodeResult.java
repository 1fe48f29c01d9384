/*
 * Parcelable holder of a single scanned string, so the result can travel in an Intent extra from
 * one activity to another.
 */
package br.com.ralratro.mbframeworkestacionamento.barcode;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Code read by BarcodeActivity, returned to the caller in the "Barcode" extra.
 */
public class BarcodeResult implements Parcelable {

    public String valor;

    public BarcodeResult(String valor) {
        this.valor = valor;
    }

    /**
     * Reads back in the same order writeToParcel writes, so the two must stay one matching
     * readString and writeString pair.
     */
    protected BarcodeResult(Parcel in) {
        valor = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(valor);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags.
        return 0;
    }

    public static final Creator<BarcodeResult> CREATOR = new Creator<BarcodeResult>() {
        @Override
        public BarcodeResult createFromParcel(Parcel in) {
            return new BarcodeResult(in);
        }

        @Override
        public BarcodeResult[] newArray(int size) {
            return new BarcodeResult[size];
        }
    };
}
