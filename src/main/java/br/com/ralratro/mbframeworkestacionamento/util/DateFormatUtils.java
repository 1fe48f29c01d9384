package br.com.ralratro.mbframeworkestacionamento.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting for the screens. Server dates are "yyyy-MM-dd'T'HH:mm:ss" in the device's time
 * zone; the screens show "dd/MM/yyyy HH:mm".
 */
public final class DateFormatUtils {

    public static final String FORMATO_SERVIDOR = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String FORMATO_TELA = "dd/MM/yyyy HH:mm";

    private DateFormatUtils() {
    }

    /**
     * Turns a server date into the screen format: "2024-03-05T14:30:59" gives "05/03/2024 14:30".
     *
     * @throws ParseException when the text is not a server date
     */
    public static String formatarData(String data) throws ParseException {
        Date date = new SimpleDateFormat(FORMATO_SERVIDOR, Locale.US).parse(data);
        return formatar(date);
    }

    /**
     * As formatarData, but a missing or unreadable date gives "".
     */
    public static String formatarDataOuVazio(String data) {
        try {
            return data == null ? "" : formatarData(data);
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * Formats a date for the screen; a missing date gives "".
     */
    public static String formatar(Date data) {
        if (data == null) {
            return "";
        }
        return new SimpleDateFormat(FORMATO_TELA, Locale.US).format(data);
    }

    /**
     * True when the text has something other than blanks.
     */
    public static boolean estaPreenchido(String texto) {
        return texto != null && !texto.trim().isEmpty();
    }
}
