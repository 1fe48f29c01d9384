package br.com.ralratro.mbframeworkestacionamento.util;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.ralratro.mbframeworkestacionamento.MBFrameworkEstacionamento;

/**
 * Reads the cards saved on the device. Each provider keeps one saved card per client in its own
 * preferences file: "CARTAOWPS" + client, "CARTAOLINKC" + client and "CARTAONEPOS" + client +
 * aggregator id. Missing values read as "".
 */
public final class CardUtils {

    private CardUtils() {
    }

    /**
     * Masked number of the saved WPS card, or "" when none is saved.
     */
    public static String getCartaoWps(Context context, String codigoCliente) {
        return context.getSharedPreferences("CARTAOWPS" + codigoCliente, Context.MODE_PRIVATE).getString("CARTAOMASCARADO", "");
    }

    /**
     * Masked number of the saved Linkc card, or "" when none is saved.
     */
    public static String getCartaoLinkc(Context context, String codigoCliente) {
        return context.getSharedPreferences("CARTAOLINKC" + codigoCliente, Context.MODE_PRIVATE).getString("CARTAOMASCARADO", "");
    }

    /**
     * Masked number of the saved Nepos card of the given garage aggregator, or "" when none is saved.
     */
    public static String getCartaoNepos(Context context, String codigoCliente, String agregadorIdEstacionamento) {
        return context.getSharedPreferences("CARTAONEPOS" + codigoCliente + agregadorIdEstacionamento, Context.MODE_PRIVATE).getString("CARTAOMASCARADO", "");
    }

    /**
     * The saved Nepos card file of the configured client and garage aggregator: token, tokenization
     * id, brand, mask and document.
     */
    public static SharedPreferences getPreferenciasNepos(Context context) {
        MBFrameworkEstacionamento framework = MBFrameworkEstacionamento.getInstance(context);
        return context.getSharedPreferences("CARTAONEPOS" + framework.getCodigoCliente()
                + framework.getMBGaragemNepos().getAgregadorIdEstacionamento(), Context.MODE_PRIVATE);
    }

    /**
     * Document (CPF or CNPJ) registered with the saved Nepos card, or "".
     */
    public static String obterDocumento(Context context, String codigoCliente, String agregadorIdEstacionamento) {
        return context.getSharedPreferences("CARTAONEPOS" + codigoCliente + agregadorIdEstacionamento, Context.MODE_PRIVATE).getString("DOCUMENTO", "");
    }

    /**
     * Deletes the saved Linkc card of the client.
     */
    public static void removerCartao(Context context, String codigoCliente) {
        context.getSharedPreferences("CARTAOLINKC" + codigoCliente, Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * The last four digits of a typed card number, ignoring spaces and other separators: "4111 1111
     * 1111 1234" gives "1234". A shorter number is returned whole.
     */
    public static String getUltimosDigitos(String numeroCartao) {
        String digitos = numeroCartao.replaceAll("\\D", "");
        return digitos.substring(Math.max(0, digitos.length() - 4));
    }
}
