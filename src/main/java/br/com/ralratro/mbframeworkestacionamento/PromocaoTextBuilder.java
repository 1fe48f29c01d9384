package br.com.ralratro.mbframeworkestacionamento;

import br.com.ralratro.mbframeworkestacionamento.modelo.PromocaoEstacionamentoWPS;

/**
 * Builds the analytics label of a WPS promotion: its id and title, for example "12 - Desconto Loja".
 */
public final class PromocaoTextBuilder {

    private PromocaoTextBuilder() {
    }

    /**
     * Appends the label to the given builder and returns the builder's whole text.
     */
    public static String montarDescricao(PromocaoEstacionamentoWPS promocao, StringBuilder descricao) {
        descricao.append(promocao.getIdPromocao()).append(" - ").append(promocao.getTitulo());
        return descricao.toString();
    }
}
