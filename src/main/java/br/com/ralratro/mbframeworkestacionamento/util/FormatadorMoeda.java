/*
 * Turns a double into Brazilian currency text by building a DecimalFormat with pt-BR symbols on
 * each call, so groups are separated by dots, decimals by a comma, and two decimals always show.
 */
package br.com.ralratro.mbframeworkestacionamento.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats amounts in reais the Brazilian way: 1234.5 gives "R$ 1.234,50".
 */
public final class FormatadorMoeda {

    private FormatadorMoeda() {
    }

    public static String formatar(double valor) {
        DecimalFormat formato = new DecimalFormat("'R$' #,##0.00", new DecimalFormatSymbols(new Locale("pt", "BR")));
        return formato.format(valor);
    }
}
