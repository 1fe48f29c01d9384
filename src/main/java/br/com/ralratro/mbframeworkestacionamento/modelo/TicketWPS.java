/*
 * Carries a WPS ticket, its promotion and coupons, and the later payment details, and moves it
 * between Android components as a Parcelable. writeToParcel and the protected constructor walk the
 * same field sequence. The four Date fields pass through escreverData and lerData, which store a
 * date as epoch milliseconds and a null date as -1. The amount getters return the stored cent
 * values unchanged.
 */
package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

/**
 * A WPS parking ticket, as returned by the ticket consultation and by a payment. Amounts are int
 * cents: {@code valor} is the full price and {@code valorComPromocao} the price with the promotion
 * or coupon applied (equal to {@code valor} when nothing applies), which is what is due.
 */
public class TicketWPS implements Parcelable {

    public String codigo;
    public String placa;
    public Date dataEntrada;
    public int tempoPermanencia;
    public int valor;
    public int valorComPromocao;
    public boolean permitePagamentoCartao;
    public boolean possuiPromocoes;
    public PromocaoEstacionamentoWPS promocao;
    public ArrayList<CupomFiscalWPS> cupons;
    public boolean descontoLiberado;
    public String mensagem;

    public String cartaoCriptografado;
    public String cartaoMascarado;

    public Date dataLimiteSaida;
    public Date dataPagamento;
    public Date dataTransacao;
    public String codigoAutorizacao;
    public long idPagamento;

    public TicketWPS() {
    }

    protected TicketWPS(Parcel in) {
        codigo = in.readString();
        placa = in.readString();
        // Read through lerData, so a -1 written for a null date comes back as null.
        dataEntrada = lerData(in);
        tempoPermanencia = in.readInt();
        valor = in.readInt();
        valorComPromocao = in.readInt();
        permitePagamentoCartao = in.readByte() != 0;
        possuiPromocoes = in.readByte() != 0;
        // The promotion and coupon list are read with the counterparts of writeParcelable and
        // writeTypedList, so a null promotion or a null list stays null.
        promocao = in.readParcelable(PromocaoEstacionamentoWPS.class.getClassLoader());
        cupons = in.createTypedArrayList(CupomFiscalWPS.CREATOR);
        descontoLiberado = in.readByte() != 0;
        mensagem = in.readString();
        cartaoCriptografado = in.readString();
        cartaoMascarado = in.readString();
        dataLimiteSaida = lerData(in);
        dataPagamento = lerData(in);
        dataTransacao = lerData(in);
        codigoAutorizacao = in.readString();
        idPagamento = in.readLong();
    }

    /**
     * Amount due in cents.
     */
    public int getValorAPagar() {
        // Already the discounted amount: for a 1000-cent ticket with a 200-cent promotion,
        // valorComPromocao is 800 and is returned as is.
        return valorComPromocao;
    }

    /**
     * Full amount in cents, before any discount.
     */
    public int getValorTotal() {
        return valor;
    }

    /**
     * Takes epoch milliseconds, the same unit Date.getTime returns, and replaces any earlier
     * payment date.
     */
    public void setDataPagamento(long dataPagamento) {
        this.dataPagamento = new Date(dataPagamento);
    }

    private static Date lerData(Parcel in) {
        long data = in.readLong();
        return data == -1 ? null : new Date(data);
    }

    /**
     * Always writes exactly one long, so lerData can read one long per date whether or not the
     * date is null.
     */
    private static void escreverData(Parcel dest, Date data) {
        dest.writeLong(data != null ? data.getTime() : -1);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format the protected constructor reads, so change both together.
        dest.writeString(codigo);
        dest.writeString(placa);
        escreverData(dest, dataEntrada);
        dest.writeInt(tempoPermanencia);
        dest.writeInt(valor);
        dest.writeInt(valorComPromocao);
        dest.writeByte((byte) (permitePagamentoCartao ? 1 : 0));
        dest.writeByte((byte) (possuiPromocoes ? 1 : 0));
        dest.writeParcelable(promocao, flags);
        dest.writeTypedList(cupons);
        dest.writeByte((byte) (descontoLiberado ? 1 : 0));
        dest.writeString(mensagem);
        dest.writeString(cartaoCriptografado);
        dest.writeString(cartaoMascarado);
        escreverData(dest, dataLimiteSaida);
        escreverData(dest, dataPagamento);
        escreverData(dest, dataTransacao);
        dest.writeString(codigoAutorizacao);
        dest.writeLong(idPagamento);
    }

    @Override
    public int describeContents() {
        // Zero, since no field holds a file descriptor.
        return 0;
    }

    /**
     * Used by Android to rebuild a TicketWPS from a Parcel through the protected constructor.
     */
    public static final Creator<TicketWPS> CREATOR = new Creator<TicketWPS>() {
        @Override
        public TicketWPS createFromParcel(Parcel in) {
            return new TicketWPS(in);
        }

        @Override
        public TicketWPS[] newArray(int size) {
            return new TicketWPS[size];
        }
    };
}
