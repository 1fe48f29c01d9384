package br.com.ralratro.mbframeworkestacionamento.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import br.com.ralratro.mbframeworkestacionamento.modelo.PagamentoNepos;

/**
 * The Nepos payment statement, kept on the device: one preferences file per client and garage
 * aggregator ("EXTRATONEPOS" + client + aggregator id) holding the payments as a JSON array, in the
 * order they were saved.
 */
public final class ExtratoLoader {

    private static final String CHAVE_PAGAMENTOS = "PAGAMENTOS";

    private ExtratoLoader() {
    }

    /**
     * Adds a completed payment to the statement.
     *
     * @param dataPagamento payment date as the server sends it ("yyyy-MM-dd'T'HH:mm:ss")
     * @return true when the payment was written
     */
    public static boolean salvarPagamento(Context context, String codigoCliente, String agregadorIdEstacionamento, String codigoTransacao,
                                          String numeroTicket, String dataPagamento, int tipoPagamento) {
        SharedPreferences preferencias = preferencias(context, codigoCliente, agregadorIdEstacionamento);
        try {
            JSONArray pagamentos = new JSONArray(preferencias.getString(CHAVE_PAGAMENTOS, "[]"));
            JSONObject pagamento = new JSONObject();
            pagamento.put("codigoTransacao", codigoTransacao);
            pagamento.put("numeroTicket", numeroTicket);
            pagamento.put("dataPagamento", dataPagamento);
            pagamento.put("tipoPagamento", tipoPagamento);
            pagamentos.put(pagamento);
            return preferencias.edit().putString(CHAVE_PAGAMENTOS, pagamentos.toString()).commit();
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * The payments of the last {@code limiteDias} days, newest first. Payments whose date cannot be
     * read are left out, since their age is unknown.
     */
    public static ArrayList<PagamentoNepos> carregarComprovantes(Context context, String codigoCliente, String agregadorIdEstacionamento, int limiteDias) {
        ArrayList<PagamentoNepos> comprovantes = new ArrayList<>();

        Calendar limite = Calendar.getInstance();
        limite.add(Calendar.DAY_OF_MONTH, -limiteDias);
        SimpleDateFormat formato = new SimpleDateFormat(DateFormatUtils.FORMATO_SERVIDOR, Locale.US);

        try {
            JSONArray pagamentos = new JSONArray(preferencias(context, codigoCliente, agregadorIdEstacionamento).getString(CHAVE_PAGAMENTOS, "[]"));
            for (int i = pagamentos.length() - 1; i >= 0; i--) {
                JSONObject json = pagamentos.getJSONObject(i);
                String dataPagamento = json.optString("dataPagamento");
                try {
                    Date data = formato.parse(dataPagamento);
                    if (data.before(limite.getTime())) {
                        continue;
                    }
                } catch (ParseException e) {
                    continue;
                }

                PagamentoNepos pagamento = new PagamentoNepos();
                pagamento.codigoTransacao = json.optString("codigoTransacao");
                pagamento.numeroTicket = json.optString("numeroTicket");
                pagamento.dataPagamento = dataPagamento;
                pagamento.tipoPagamento = json.optInt("tipoPagamento");
                comprovantes.add(pagamento);
            }
        } catch (JSONException e) {
            // A statement that cannot be read shows the payments read up to that point.
        }
        return comprovantes;
    }

    private static SharedPreferences preferencias(Context context, String codigoCliente, String agregadorIdEstacionamento) {
        return context.getSharedPreferences("EXTRATONEPOS" + codigoCliente + agregadorIdEstacionamento, Context.MODE_PRIVATE);
    }
}
