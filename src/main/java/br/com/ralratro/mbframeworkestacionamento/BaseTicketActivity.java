package br.com.ralratro.mbframeworkestacionamento;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.EventoTrackingTask;
import br.com.ralratro.mbframeworkestacionamento.util.ValidadorDocumento;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base of the card payment screens (WPS and Linkc). It shows the screen's layout with the payment
 * title, binds the card form shared by both layouts, builds the brand chooser, validates the card
 * fields, asks before deleting the saved card and sends the "pagamento_ticket" tracking event.
 */
public abstract class BaseTicketActivity extends BaseActivity {

    public View layoutCartaoSalvo;
    public View layoutCadastroCartao;
    public View layoutDadosCartao;
    public View layoutErros;
    public View textoTotal;

    public TextView textoErroCartao;
    public TextView textoCartaoMascarado;
    public TextView textoNumeroTicket;
    public TextView textoDataEntrada;

    public CheckBox checkSalvarCartao;

    public EditText campoNumeroCartao;
    public EditText campoDataValidade;
    public EditText campoNomeTitular;
    public EditText campoCodigoSeguranca;
    public EditText campoDocumento;

    public RadioGroup grupoBandeiras;

    /**
     * Brand chosen for a new card. getSelectedCardBrand returns "" while none is chosen.
     */
    public String bandeiraSelecionada;

    /**
     * Validation messages, one per line. The validators append to it, so callers reset it to ""
     * before validating.
     */
    public String mensagemErro = "";

    public ProgressDialog dialogProgresso;
    public AlertDialog dialogo;

    public abstract int getLayoutId();

    /**
     * Number of the ticket being paid, or null when there is none. Sent with the tracking event.
     */
    public abstract String getTicketId();

    /**
     * Called after the user confirmed deleting the saved card.
     */
    public abstract void onCartaoApagado();

    /**
     * Called by SecurityCodeDialog with the code typed for the saved card.
     */
    public abstract void onCodigoSegurancaConfirmado(SecurityCodeDialog dialog);

    /**
     * Called when SecurityCodeDialog is cancelled.
     */
    public abstract void onDismissed();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        setTituloActionBar(R.string.mb_actionbar_pagamento);

        layoutCartaoSalvo = findViewById(R.id.pagamento_wrapper_cartao_salvo);
        layoutCadastroCartao = findViewById(R.id.pagamento_wrapper_cadastrar_cartao);
        layoutDadosCartao = findViewById(R.id.pagamento_dados_cartao);
        layoutErros = findViewById(R.id.pagamento_layout_erros);
        textoTotal = findViewById(R.id.pagamento_texto_total);

        textoErroCartao = findViewById(R.id.pagamento_texto_erros);
        textoCartaoMascarado = findViewById(R.id.pagamento_numero_cartao_mascarado);
        textoNumeroTicket = findViewById(R.id.pagamento_numero_ticket);
        textoDataEntrada = findViewById(R.id.pagamento_entrada_ticket);

        checkSalvarCartao = findViewById(R.id.pagamento_salvar_cartao);

        campoNumeroCartao = findViewById(R.id.pagamento_numero_cartao);
        campoDataValidade = findViewById(R.id.pagamento_validade_cartao);
        campoNomeTitular = findViewById(R.id.pagamento_nome_titular);
        campoCodigoSeguranca = findViewById(R.id.pagamento_codigo_seguranca);
        campoDocumento = findViewById(R.id.pagamento_documento_cartao);

        grupoBandeiras = findViewById(R.id.pagamento_bandeiras);
    }

    /**
     * Puts the card form in its initial state: one brand button per entry of getCardBrands(), the
     * new-card form shown and the saved card hidden, no errors, the save option only when
     * podeSalvarCartao() and the card data only when canPayWithCard(). The delete button of the
     * saved card asks for confirmation before onCartaoApagado().
     */
    public void inicializarFormulario() {
        grupoBandeiras.removeAllViews();
        for (String bandeira : getCardBrands()) {
            RadioButton botaoBandeira = new RadioButton(this);
            botaoBandeira.setText(bandeira);
            botaoBandeira.setOnClickListener(this::selecionarBandeira);
            grupoBandeiras.addView(botaoBandeira);
        }
        selecionarBandeira((String) null);

        findViewById(R.id.pagamento_apagar_cartao).setOnClickListener(this::confirmarApagarCartao);

        layoutCartaoSalvo.setVisibility(View.GONE);
        layoutCadastroCartao.setVisibility(View.VISIBLE);
        layoutErros.setVisibility(View.GONE);
        checkSalvarCartao.setVisibility(podeSalvarCartao() ? View.VISIBLE : View.GONE);
        layoutDadosCartao.setVisibility(canPayWithCard() ? View.VISIBLE : View.GONE);
    }

    /**
     * Brand names offered in the chooser.
     */
    public abstract String[] getCardBrands();

    /**
     * Whether the save-card option is offered.
     */
    public boolean podeSalvarCartao() {
        return true;
    }

    /**
     * Whether the ticket may be paid by card at all.
     */
    public boolean canPayWithCard() {
        return true;
    }

    /**
     * The brand chosen for the new card, or "" when none is chosen.
     */
    public String getSelectedCardBrand() {
        if (bandeiraSelecionada == null) {
            return "";
        }
        return bandeiraSelecionada;
    }

    /**
     * Makes the brand the selected one and checks its button, when the chooser has one with that
     * name. Null clears the choice.
     */
    public void selecionarBandeira(String bandeira) {
        bandeiraSelecionada = bandeira;
        if (bandeira == null) {
            grupoBandeiras.clearCheck();
            return;
        }
        for (int i = 0; i < grupoBandeiras.getChildCount(); i++) {
            RadioButton botaoBandeira = (RadioButton) grupoBandeiras.getChildAt(i);
            if (bandeira.equals(botaoBandeira.getText().toString())) {
                botaoBandeira.setChecked(true);
            }
        }
    }

    /**
     * Click on a brand button: selects the brand written on it.
     */
    public void selecionarBandeira(View view) {
        selecionarBandeira(((TextView) view).getText().toString());
    }

    /**
     * Checks the new-card fields and the brand. Returns true when any of them is invalid; every
     * problem adds its line to mensagemErro. While the card data is hidden (card not allowed,
     * nothing due, or the minimum-payment exemption) no card is sent, so nothing is checked.
     */
    public boolean camposCartaoInvalidos() {
        if (layoutDadosCartao.getVisibility() != View.VISIBLE) {
            return false;
        }

        boolean invalido = false;

        if (getSelectedCardBrand().isEmpty()) {
            adicionarMensagemErro(getString(R.string.mb_pagamento_erro_bandeira));
            invalido = true;
        }
        // Every field is checked, so the message lists all the problems at once.
        invalido |= campoPossuiErro(campoNumeroCartao);
        invalido |= campoPossuiErro(campoDataValidade);
        invalido |= campoPossuiErro(campoNomeTitular);
        invalido |= campoPossuiErro(campoCodigoSeguranca);
        invalido |= campoPossuiErro(campoDocumento);

        return invalido;
    }

    /**
     * Returns true when the field's text is invalid and adds the reason to mensagemErro. The card
     * number, expiry and holder name are required. The security code is optional (an empty one is
     * sent as the screens decide) but must have 3 or 4 digits when typed. Any other field is a
     * document: empty, or a valid CPF or CNPJ.
     */
    public boolean campoPossuiErro(EditText campo) {
        String texto = campo.getText().toString().trim();

        if (campo == campoNumeroCartao) {
            String digitos = texto.replaceAll("[\\s-]", "");
            if (!digitos.matches("\\d{13,19}")) {
                adicionarMensagemErro(getString(R.string.mb_pagamento_erro_numero_cartao));
                return true;
            }
        } else if (campo == campoDataValidade) {
            if (!validadeCorreta(texto)) {
                adicionarMensagemErro(getString(R.string.mb_pagamento_erro_validade));
                return true;
            }
        } else if (campo == campoNomeTitular) {
            if (texto.isEmpty()) {
                adicionarMensagemErro(getString(R.string.mb_pagamento_erro_nome_titular));
                return true;
            }
        } else if (campo == campoCodigoSeguranca) {
            if (!texto.isEmpty() && !texto.matches("\\d{3,4}")) {
                adicionarMensagemErro(getString(R.string.mb_pagamento_erro_codigo_seguranca));
                return true;
            }
        } else if (!texto.isEmpty() && !ValidadorDocumento.isCpfValido(texto) && !ValidadorDocumento.isCnpjValido(texto)) {
            adicionarMensagemErro(getString(R.string.mb_cpf_cnpj_invalido));
            return true;
        }
        return false;
    }

    /**
     * Expiry in "MM/yyyy" with a real month, not before the current month.
     */
    private boolean validadeCorreta(String validade) {
        if (!validade.matches("(0[1-9]|1[0-2])/\\d{4}")) {
            return false;
        }
        try {
            Date mesValidade = new SimpleDateFormat("MM/yyyy").parse(validade);
            Date mesAtual = new SimpleDateFormat("MM/yyyy").parse(new SimpleDateFormat("MM/yyyy").format(new Date()));
            return !mesValidade.before(mesAtual);
        } catch (ParseException e) {
            return false;
        }
    }

    private void adicionarMensagemErro(String mensagem) {
        if (!mensagemErro.isEmpty()) {
            mensagemErro += "\n";
        }
        mensagemErro += mensagem;
    }

    /**
     * Deleting the saved card needs an explicit yes; the dialog cannot be dismissed by tapping
     * outside it.
     */
    private void confirmarApagarCartao(View view) {
        dialogo = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.mb_titulo_confirmar_apagar)
                .setMessage(R.string.mb_mensagem_confirmar_apagar)
                .setCancelable(false)
                .setPositiveButton(R.string.mb_sim, (dialog, which) -> onCartaoApagado())
                .setNegativeButton(R.string.mb_nao, null)
                .show();
    }

    /**
     * Sends the "pagamento_ticket" tracking event of a payment request, when a tracking id is
     * configured. The error text and raw response go with the event only when erro is true.
     */
    public void registrarResultado(ConexaoRequest request, boolean erro, String mensagem, String codigoCliente) {
        EventoTrackingTask tarefa = new EventoTrackingTask(this, request, "pagamento_ticket", codigoCliente, getTicketId());
        if (erro) {
            tarefa.falha = true;
            tarefa.mensagem = mensagem;
            tarefa.resposta = request.getResposta();
        }
        tarefa.executar();
    }
}
