package br.com.ralratro.mbframeworkestacionamento.conexao;

/**
 * Error of a request. codigo is 0 on success, the provider's code when its answer gives one, the
 * negated HTTP status otherwise (-422 for 422), -1000 without a connection and -1002 on a timeout or
 * an unreadable answer. mensagem is the provider's text, or empty.
 */
public class ErroConexao {

    public int codigo;
    public String mensagem = "";

    /**
     * Never null: "" on success and when the provider sent no text.
     */
    public String getMensagem() {
        return mensagem != null ? mensagem : "";
    }
}
