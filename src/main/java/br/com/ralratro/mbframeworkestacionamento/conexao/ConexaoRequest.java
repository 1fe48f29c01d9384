package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import br.com.ralratro.mbframeworkestacionamento.MBFrameworkEstacionamento;

/**
 * Base of every request to the parking providers' servers. executar() sends one HTTP request to the
 * configured server address on a background thread and reads its JSON answer; the listener is then
 * called on the main thread, with resultado filled on success or erro filled on failure, unless
 * cancelar() came first. A subclass gives its path, the JSON it sends (none for a GET) and how it
 * builds its result.
 */
public abstract class ConexaoRequest {

    /** erro.codigo when the server cannot be reached. */
    public static final int SEM_CONEXAO = -1000;
    /** erro.codigo on a timeout or an answer that cannot be read. */
    public static final int RESPOSTA_INVALIDA = -1002;

    private static final int TEMPO_CONEXAO = 15000;
    private static final int TEMPO_LEITURA = 30000;

    private static final Executor EXECUTOR = Executors.newCachedThreadPool(tarefa -> {
        Thread thread = new Thread(tarefa, "conexao");
        thread.setDaemon(true);
        return thread;
    });

    public Object resultado;
    public ErroConexao erro = new ErroConexao();

    protected final Context contexto;
    private final ConsultaListener listener;
    private volatile boolean cancelado;
    private String resposta;
    private int statusHttp;
    /** Code the provider gave in its error answer ("codigo"), 0 when it gave none. */
    public int codigoErro;

    public ConexaoRequest(Context contexto, ConsultaListener listener) {
        this.contexto = contexto;
        this.listener = listener;
    }

    /**
     * Path under the server address, for example "/wps/tickets/consulta", with any query string.
     */
    protected abstract String getCaminho();

    /**
     * JSON sent with a POST; null (the default) makes the request a GET.
     */
    protected JSONObject montarCorpo() throws JSONException {
        return null;
    }

    /**
     * Builds resultado from a successful (2xx) answer.
     */
    protected abstract Object lerResultado(JSONObject json) throws JSONException, ParseException;

    /**
     * Reads provider fields of an error answer; the base has already filled erro.
     */
    protected void lerErro(JSONObject json) {
    }

    /**
     * Starts the request and returns at once; the listener hears of it later on the main thread.
     */
    public void executar() {
        cancelado = false;
        resultado = null;
        erro = new ErroConexao();
        resposta = null;
        statusHttp = 0;
        codigoErro = 0;
        final String endereco = MBFrameworkEstacionamento.getInstance(contexto).getEnderecoServidor();
        EXECUTOR.execute(() -> {
            final boolean sucesso = enviar(endereco);
            new Handler(Looper.getMainLooper()).post(() -> entregar(sucesso));
        });
    }

    /**
     * No callback is delivered after this call.
     */
    public void cancelar() {
        cancelado = true;
    }

    /**
     * Raw body of the server's answer, or null when there was none.
     */
    public String getResposta() {
        return resposta;
    }

    /**
     * HTTP status of the answer, 0 when no answer arrived.
     */
    public int getStatusHttp() {
        return statusHttp;
    }

    /**
     * Code the provider gave in its error answer ("codigo"), 0 when it gave none.
     */
    public int getCodigoErro() {
        return codigoErro;
    }

    protected MBFrameworkEstacionamento framework() {
        return MBFrameworkEstacionamento.getInstance(contexto);
    }

    /**
     * Value encoded for a path segment or a query parameter.
     */
    protected static String codificar(String valor) {
        try {
            return URLEncoder.encode(valor != null ? valor : "", "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void entregar(boolean sucesso) {
        if (cancelado || listener == null) {
            return;
        }
        if (sucesso) {
            listener.onConsultaSucesso(this);
        } else {
            listener.onConsultaErro(this);
        }
    }

    private boolean enviar(String endereco) {
        HttpURLConnection conexao = null;
        try {
            try {
                JSONObject corpo = montarCorpo();
                String base = endereco != null && endereco.endsWith("/") ? endereco.substring(0, endereco.length() - 1) : endereco;
                conexao = (HttpURLConnection) new URL(base + getCaminho()).openConnection();
                conexao.setConnectTimeout(TEMPO_CONEXAO);
                conexao.setReadTimeout(TEMPO_LEITURA);
                conexao.setRequestProperty("Accept", "application/json");
                if (corpo != null) {
                    byte[] bytes = corpo.toString().getBytes(StandardCharsets.UTF_8);
                    conexao.setRequestMethod("POST");
                    conexao.setDoOutput(true);
                    conexao.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    conexao.setFixedLengthStreamingMode(bytes.length);
                    try (OutputStream saida = conexao.getOutputStream()) {
                        saida.write(bytes);
                    }
                }
                statusHttp = conexao.getResponseCode();
            } catch (SocketTimeoutException | JSONException e) {
                return falhar(RESPOSTA_INVALIDA);
            } catch (IOException e) {
                return falhar(SEM_CONEXAO);
            }

            boolean sucesso = statusHttp >= 200 && statusHttp < 300;
            try {
                InputStream entrada = sucesso ? conexao.getInputStream() : conexao.getErrorStream();
                resposta = entrada != null ? ler(entrada) : null;
                if (sucesso) {
                    resultado = lerResultado(resposta != null && !resposta.isEmpty() ? new JSONObject(resposta) : new JSONObject());
                    return true;
                }
            } catch (IOException | JSONException | ParseException e) {
                if (sucesso) {
                    return falhar(RESPOSTA_INVALIDA);
                }
            }

            // An error answer without a JSON body still reports the HTTP status.
            JSONObject json = lerJsonDeErro();
            codigoErro = json.optInt("codigo", 0);
            erro.codigo = codigoErro != 0 ? codigoErro : -statusHttp;
            erro.mensagem = json.isNull("mensagem") ? "" : json.optString("mensagem");
            lerErro(json);
            return false;
        } finally {
            if (conexao != null) {
                conexao.disconnect();
            }
        }
    }

    private JSONObject lerJsonDeErro() {
        try {
            return resposta != null && resposta.trim().startsWith("{") ? new JSONObject(resposta) : new JSONObject();
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private boolean falhar(int codigo) {
        erro.codigo = codigo;
        erro.mensagem = "";
        return false;
    }

    private static String ler(InputStream entrada) throws IOException {
        try (InputStream in = entrada) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int lidos;
            while ((lidos = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, lidos);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
