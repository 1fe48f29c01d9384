package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;

import br.com.ralratro.mbframeworkestacionamento.modelo.CupomFiscal;

/**
 * Linkc ticket consultation. Three forms: a plain consultation (with the length of stay and the
 * plate), one that drops the discount applied to the ticket, and one that sends fiscal coupon codes
 * to be checked for the ticket's promotion. resultado is a Ticket; after a coupon check its cupons
 * come back in the order sent, each marked valid or with a message.
 */
public class ConsultaCupomTask extends ConexaoRequest {

    private final String numero;
    private final Integer tempoPermanencia;
    private final String placa;
    private final ArrayList<CupomFiscal> cupons;
    private final boolean removerDesconto;

    public ConsultaCupomTask(Context contexto, ConsultaListener listener, String numero, int tempoPermanencia, String placa) {
        this(contexto, listener, numero, tempoPermanencia, placa, null, false);
    }

    /**
     * Consults the ticket again without the discount it had.
     */
    public ConsultaCupomTask(Context contexto, ConsultaListener listener, String numero) {
        this(contexto, listener, numero, null, null, null, true);
    }

    /**
     * Sends every coupon in the list, not only the newest.
     */
    public ConsultaCupomTask(Context contexto, ConsultaListener listener, String numero, int tempoPermanencia, ArrayList<CupomFiscal> cupons) {
        this(contexto, listener, numero, tempoPermanencia, null, cupons, false);
    }

    private ConsultaCupomTask(Context contexto, ConsultaListener listener, String numero, Integer tempoPermanencia,
                              String placa, ArrayList<CupomFiscal> cupons, boolean removerDesconto) {
        super(contexto, listener);
        this.numero = numero;
        this.tempoPermanencia = tempoPermanencia;
        this.placa = placa;
        this.cupons = cupons;
        this.removerDesconto = removerDesconto;
    }

    @Override
    protected String getCaminho() {
        return "/linkc/tickets/consulta";
    }

    @Override
    protected JSONObject montarCorpo() throws JSONException {
        JSONObject corpo = new JSONObject();
        corpo.put("numero", numero);
        corpo.put("codigoCliente", framework().getCodigoCliente());
        corpo.put("tempoPermanencia", tempoPermanencia);
        corpo.put("placa", placa);
        corpo.put("removerDesconto", removerDesconto);
        if (cupons != null) {
            JSONArray codigos = new JSONArray();
            for (CupomFiscal cupom : cupons) {
                codigos.put(cupom.codigo);
            }
            corpo.put("cupons", codigos);
        }
        return corpo;
    }

    @Override
    protected Object lerResultado(JSONObject json) throws JSONException, ParseException {
        return ConversorJson.lerTicket(json);
    }
}
