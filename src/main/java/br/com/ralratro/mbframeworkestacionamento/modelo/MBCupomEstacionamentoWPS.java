package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A parking coupon the host app offers for WPS tickets (see
 * MBFrameworkEstacionamentoWPSListener.cuponsDisponiveis). A coupon may carry a promotion that is
 * sent with the ticket consultation when the coupon is applied.
 */
public class MBCupomEstacionamentoWPS implements Parcelable {

    private final String idCupom;
    private final String titulo;
    private final PromocaoEstacionamentoWPS promocao;

    /**
     * @param promocao the coupon's promotion, or null when it has none
     */
    public MBCupomEstacionamentoWPS(String idCupom, String titulo, PromocaoEstacionamentoWPS promocao) {
        this.idCupom = idCupom;
        this.titulo = titulo;
        this.promocao = promocao;
    }

    protected MBCupomEstacionamentoWPS(Parcel in) {
        idCupom = in.readString();
        titulo = in.readString();
        promocao = in.readParcelable(PromocaoEstacionamentoWPS.class.getClassLoader());
    }

    public String getIdCupom() {
        return idCupom;
    }

    public String getTitulo() {
        return titulo;
    }

    public PromocaoEstacionamentoWPS getPromocaoDoCupomSeHouver() {
        return promocao;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idCupom);
        dest.writeString(titulo);
        dest.writeParcelable(promocao, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MBCupomEstacionamentoWPS> CREATOR = new Creator<MBCupomEstacionamentoWPS>() {
        @Override
        public MBCupomEstacionamentoWPS createFromParcel(Parcel in) {
            return new MBCupomEstacionamentoWPS(in);
        }

        @Override
        public MBCupomEstacionamentoWPS[] newArray(int size) {
            return new MBCupomEstacionamentoWPS[size];
        }
    };
}
