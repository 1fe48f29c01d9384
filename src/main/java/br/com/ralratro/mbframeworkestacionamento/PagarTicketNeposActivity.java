/*
 * Shows a parking ticket's number, entry time and amount due, and lets the user pay it with a
 * saved card or by Pix, showing only the forms for the configured payment methods. Both pay
 * actions hide the keyboard, check the optional CPF/CNPJ document and the ticket's payment
 * deadline, and show a progress dialog. They then either hand the request to
 * SolicitacaoPagamentoNeposTask or send a CardPaymentRequest or PixPaymentNeposRequest that
 * reports back to this activity. onConsultaSucesso and onConsultaErro dispatch those results by
 * request type: successes open ConfirmarPedidoNeposActivity or PagarTicketPixNeposActivity,
 * failures show an error, and some card failures query the ticket again. The fields progressDialog
 * and dialogo, the request fields and the card data loaded by carregarDadosCartao are shared by
 * these steps, and onDestroy cancels or dismisses whatever is still referenced.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import br.com.ralratro.mbframeworkestacionamento.conexao.CardPaymentRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConsultaListener;
import br.com.ralratro.mbframeworkestacionamento.conexao.EventoTrackingTask;
import br.com.ralratro.mbframeworkestacionamento.conexao.PagamentoNeposRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.PixPaymentNeposRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.RequisicaoValidacaoCartaoNepos;
import br.com.ralratro.mbframeworkestacionamento.conexao.RequisicaoCartaoNepos;
import br.com.ralratro.mbframeworkestacionamento.conexao.TicketQueryRequest;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;
import br.com.ralratro.mbframeworkestacionamento.modelo.PaymentMethodRepository;
import br.com.ralratro.mbframeworkestacionamento.modelo.TicketNepos;
import br.com.ralratro.mbframeworkestacionamento.modelo.TransacaoPixNepos;
import br.com.ralratro.mbframeworkestacionamento.util.AnalyticsHelper;
import br.com.ralratro.mbframeworkestacionamento.util.AnalyticsUtil;
import br.com.ralratro.mbframeworkestacionamento.util.CardUtils;
import br.com.ralratro.mbframeworkestacionamento.util.DateFormatUtils;
import br.com.ralratro.mbframeworkestacionamento.util.EventoBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.FormatadorMoeda;
import br.com.ralratro.mbframeworkestacionamento.util.ValidadorDocumento;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Payment screen for a Nepos parking ticket, by saved card or by Pix. As a ConsultaListener it
 * receives results from its own requests in onConsultaSucesso and onConsultaErro.
 */
public class PagarTicketNeposActivity extends BaseActivity implements ConsultaListener {

    public static final int CODIGO_INICIAL = 0;

    /**
     * Ticket being paid: read from the "ticketNepos" extra in onCreate and replaced by the
     * refreshed ticket when a TicketQueryRequest answered to this activity succeeds. Methods such
     * as pagar and atualizarTela read it without a null check, so they assume onCreate found it.
     */
    public TicketNepos ticket;

    /**
     * Requests kept in fields so onDestroy can cancel each one that is still set and then clear
     * it. pagamentoCartao is created in iniciarPagamentoCartao and pagamentoPix in pagarComPix,
     * and each new request overwrites the previous one.
     */
    public CardPaymentRequest pagamentoCartao;
    public RequisicaoCartaoNepos requisicaoConexao;
    public RequisicaoValidacaoCartaoNepos requisicaoValidacaoCartao;
    public PixPaymentNeposRequest pagamentoPix;

    /**
     * Ticket number, formatted entry date and formatted amount due, all filled by atualizarTela.
     */
    public TextView ticketNumberView;
    public TextView ticketEntryView;
    public TextView ticketTariffView;
    /**
     * Toggled by atualizarTela: layoutCartaoSalvo shows the masked saved card, and
     * layoutCadastrarCartao replaces it when any saved card field is empty.
     */
    public LinearLayout layoutCartaoSalvo;
    public LinearLayout layoutCadastrarCartao;

    /**
     * Card form: campoDocumentoCartao is checked by validarDocumento before a card charge and its
     * text is sent as the document, campoCartaoMascarado shows cartaoMascarado, and the error box
     * shows mensagemValidacao.
     */
    public EditText campoDocumentoCartao;
    public EditText campoCartaoMascarado;
    public LinearLayout errosCartaoLayout;
    public TextView errosCartaoView;
    public LinearLayout botoesFormulario;
    public LinearLayout formularioCartao;

    /**
     * Pix form: its document field is optional, and its error box is shown only when a typed
     * document fails validation.
     */
    public EditText campoDocumentoPix;
    public LinearLayout formularioPix;
    public LinearLayout errosPixLayout;
    public TextView errosPixView;

    /**
     * Hidden in onCreate when the framework instance reports that the powered-by view should be
     * hidden.
     */
    public ImageView poweredByView;

    /**
     * Saved card data loaded from SharedPreferences by carregarDadosCartao. If any of the first
     * four is empty, atualizarTela and iniciarPagamentoCartao treat the saved card as unusable.
     */
    public String cartaoDocumento;
    public String bandeiraCartao;
    public String cartaoToken;
    public String tokenizationId;
    /**
     * Validation text. Callers reset it to empty before calling validarDocumento, which appends to
     * it and separates entries with a newline.
     */
    public String mensagemValidacao;
    /**
     * The stored mask, a space and the brand in parentheses, as built by carregarDadosCartao, and
     * shown in campoCartaoMascarado.
     */
    public String cartaoMascarado;

    /**
     * Single shared progress dialog. Each request path replaces it with a new instance, and the
     * result callbacks dismiss whichever instance is current.
     */
    public ProgressDialog progressDialog;
    /**
     * Last alert built by this activity, kept so onDestroy can dismiss it if it is still showing.
     */
    public AlertDialog dialogo;
    /**
     * Retry timer for card validation, created on first use by controlarTimer. Retries stop once
     * tentativasValidacao reaches 300.
     */
    public ValidacaoCartaoTimer timerValidacao;
    public int tentativasValidacao;

    /**
     * Current ticket query. consultarTicket and the re-query in onConsultaErro both overwrite it,
     * and onDestroy cancels it.
     */
    public TicketQueryRequest consultaTicket;
    /**
     * The Activity Result API requires these launchers to be registered in onCreate, before the
     * activity is started. Their results go to CadastroCartaoResultCallback,
     * ConfirmarPedidoResultCallback and PagamentoPixResultCallback.
     */
    public ActivityResultLauncher launcherCadastroCartao;
    public ActivityResultLauncher launcherConfirmarPedido;
    public ActivityResultLauncher launcherPagamentoPix;

    /**
     * Binds the views, registers the three result launchers and then reads the ticket. The
     * launchers are registered before the early return, so they exist even when no ticket is
     * passed. In that case the screen stays unfilled and the three wrapper layouts bound inside
     * the if stay null.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mb_pagar_ticket_estacionamento_nepos);

        setTituloActionBar(R.string.mb_actionbar_pagamento);

        formularioCartao = findViewById(R.id.pagamento_formulario);
        errosPixView = findViewById(R.id.pagamento_texto_erros_pix);
        errosPixLayout = findViewById(R.id.pagamento_layout_erros_pix);
        campoDocumentoPix = findViewById(R.id.pagamento_documento_pix);
        formularioPix = findViewById(R.id.pagamento_formulario_pix);
        errosCartaoLayout = findViewById(R.id.pagamento_layout_erros);
        campoDocumentoCartao = findViewById(R.id.pagamento_documento_cartao);
        errosCartaoView = findViewById(R.id.pagamento_texto_erros);
        campoCartaoMascarado = findViewById(R.id.pagamento_numero_cartao_mascarado);
        ticketNumberView = findViewById(R.id.pagamento_numero_ticket);
        ticketEntryView = findViewById(R.id.pagamento_entrada_ticket);
        ticketTariffView = findViewById(R.id.pagamento_tarifa_ticket);
        poweredByView = findViewById(R.id.poweredbyView);

        // A framework-wide setting read from the singleton, not from this ticket.
        if (MBFrameworkEstacionamento.getInstance(this).deveEsconderPoweredBy()) {
            poweredByView.setVisibility(View.GONE);
        }

        launcherCadastroCartao = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new CadastroCartaoResultCallback(this));

        launcherConfirmarPedido = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ConfirmarPedidoResultCallback(this));

        launcherPagamentoPix = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PagamentoPixResultCallback(this));

        Intent intent = getIntent();
        if (intent != null) {
            // Only this branch binds the button wrapper and the two card layouts, so atualizarTela
            // must not run before these lookups.
            ticket = intent.getExtras().getParcelable("ticketNepos");
            if (ticket == null) {
                return;
            }
            botoesFormulario = findViewById(R.id.pagamento_wraper_botoes_formulario);
            layoutCadastrarCartao = findViewById(R.id.pagamento_wrapper_cadastrar_cartao);
            layoutCartaoSalvo = findViewById(R.id.pagamento_wrapper_cartao_salvo);
            // Fills the ticket views and decides which payment forms appear.
            atualizarTela();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the confirmation or Pix screen logs the screen
        // view again. With no ticket loaded, the concatenation sends the text "null".
        AnalyticsHelper.registrarTela(this, getString(R.string.mb_ga_pagar_estacionamento), "" + (ticket != null ? ticket.numero : null), null);
        AnalyticsUtil.registrarTela(this, getString(R.string.mb_fb_sw_pagar_estacionamento));
    }

    /**
     * Starts a card payment. An empty document passes the check, while an invalid CPF/CNPJ shows
     * the message and stops here. After that, the deadline check either starts the payment or
     * shows the expired-ticket dialog.
     */
    public void pagar(View view) {
        // Hides the keyboard using the window token of the tapped view.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        // Reset so that messages from an earlier attempt are not appended again.
        mensagemValidacao = "";
        if (validarDocumento(campoDocumentoCartao)) {
            errosCartaoLayout.setVisibility(View.VISIBLE);
            errosCartaoView.setText(mensagemValidacao);
            // Scrolls the form back to its top before showing the error dialog.
            findViewById(R.id.scrollView).scrollTo(0, 0);
            mostrarErro(this, getString(R.string.mb_campos_cartao_vazios));
            return;
        }
        // Logged before the deadline check, so an expired attempt records both a started event and
        // an expired event.
        AnalyticsUtil.registrarEvento(this, new EventoBuilder(R.string.mb_fb_cat_estacionamento, this, "pagar_estacionamento_iniciado")
                .comTicket(ticket.numero));
        AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_solicitar_pagamento),  "" + ticket.numero);
        // Reads the deadline as year-month-day, a literal T, then 24-hour time, with no zone in
        // the pattern, so it is taken in the device's default time zone. Locale.US keeps parsing
        // the same whatever the device language is.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        try {
            Date date = sdf.parse(ticket.dataLimitePagamento);
            // Só segue com o pagamento se o prazo do ticket ainda não expirou
            if (date != null && !date.before(new Date(System.currentTimeMillis()))) {
                progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);
                progressDialog.setMessage(getString(R.string.mb_carregando));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
                // With a Nepos listener, the request is handed to SolicitacaoPagamentoNeposTask on
                // its executor; otherwise the saved card is charged directly. The progress dialog
                // above cannot be cancelled; request callbacks dismiss it in onConsultaSucesso and
                // onConsultaErro.
                if (MBFrameworkEstacionamento.getInstance(this).getNeposListener() != null) {
                    // The ticket and payment type are set on the task before its runnable is
                    // queued on the task's own executor.
                    SolicitacaoPagamentoNeposTask tarefa = new SolicitacaoPagamentoNeposTask(this);
                    tarefa.ticket = ticket;
                    // Marks this as a card payment; pagarComPix sets the Pix type instead.
                    tarefa.tipoPagamento = MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao;
                    tarefa.executor.execute(new SolicitacaoPagamentoNeposRunnable(tarefa));
                } else {
                    iniciarPagamentoCartao();
                }
                // Returning here skips the expired-ticket branch below.
                return;
            }
        } catch (ParseException e) {
            // The exception is only logged, and control falls through to the expired-ticket path.
            e.printStackTrace();
        }
        // Reached when the deadline has passed or could not be parsed.
        AnalyticsUtil.registrarEvento(this, new EventoBuilder(R.string.mb_fb_cat_estacionamento, this, "pagar_estacionamento_tempo_expirado"));
        AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_pagar_estacionamento_tempo_expirado), "" + ticket.numero);
        // The dialog cannot be cancelled, so the user has to press OK, which
        // TicketExpiradoListener handles.
        dialogo = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.mb_titulo_atencao)
                .setMessage(R.string.mb_erro_ticket_expirado)
                .setCancelable(false)
                .setPositiveButton(R.string.mb_ok, new TicketExpiradoListener(this))
                .create();
        dialogo.show();
    }

    /**
     * Pix counterpart of pagar, with the same deadline rule and the same dispatch on
     * getNeposListener(). Here the Pix error box is hidden first, and an invalid document only
     * shows that box, with no error dialog.
     */
    public void pagarComPix(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        errosPixLayout.setVisibility(View.GONE);

        mensagemValidacao = "";
        // An empty field skips validation, so the Pix request is sent with an empty document
        // string.
        if (campoDocumentoPix.length() > 0 && validarDocumento(campoDocumentoPix)) {
            errosPixLayout.setVisibility(View.VISIBLE);
            errosPixView.setText(mensagemValidacao);
            findViewById(R.id.scrollView).scrollTo(0, 0);
            return;
        }
        // As in pagar, the started event is logged before the deadline check.
        AnalyticsUtil.registrarEvento(this, new EventoBuilder(R.string.mb_fb_cat_estacionamento, this, "solicitar_pgto_estac_pix_iniciado")
                .comTicket(ticket.numero).comBandeira(null).comDocumento(null).comPlaca(null).comCupom(null));
        AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_solicitar_pagamento_com_pix), null,  "" + ticket.numero, null);
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        try {
            Date date = sdf.parse(ticket.dataLimitePagamento);
            if (date != null && !date.before(new Date(System.currentTimeMillis()))) {
                progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);
                progressDialog.setMessage(getString(R.string.mb_carregando));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
                if (MBFrameworkEstacionamento.getInstance(this).getNeposListener() != null) {
                    SolicitacaoPagamentoNeposTask tarefa = new SolicitacaoPagamentoNeposTask(this);
                    tarefa.ticket = ticket;
                    // Tells the task that this is a Pix payment.
                    tarefa.tipoPagamento = MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix;
                    tarefa.executor.execute(new SolicitacaoPagamentoNeposRunnable(tarefa));
                } else {
                    // Without a Nepos listener, the Pix charge is requested here and its result
                    // arrives in onConsultaSucesso or onConsultaErro.
                    pagamentoPix = new PixPaymentNeposRequest(getApplication(), this);
                    // The parking id comes from the garage configured in the framework instance.
                    pagamentoPix.idEstacionamento = MBFrameworkEstacionamento.getInstance(this).getMBGaragemNepos().getIdEstacionamento();
                    pagamentoPix.numeroTicket = ticket.numero;
                    // The amount is valor minus desconto, turned into text by String.valueOf, so
                    // it follows Java's default number formatting rather than FormatadorMoeda.
                    pagamentoPix.valor = String.valueOf(ticket.valor - ticket.desconto);
                    pagamentoPix.documento = campoDocumentoPix.getText().toString();
                    pagamentoPix.executar();
                }
                 return;
            }
        } catch (ParseException e) {
            // Only logged; control continues to the expired-ticket dialog.
            e.printStackTrace();
        }
        AnalyticsUtil.registrarEvento(this, new EventoBuilder(R.string.mb_fb_cat_estacionamento, this, "pagar_estacionamento_tempo_expirado"));
        AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_pagar_estacionamento_tempo_expirado), "" + ticket.numero);
        dialogo = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.mb_titulo_atencao)
                .setMessage(R.string.mb_erro_ticket_expirado)
                .setCancelable(false)
                .setPositiveButton(R.string.mb_ok, new TicketExpiradoListener(this))
                .create();
        dialogo.show();
    }

    public void exibirDialogAvisoRedirecionamento(View view) {
        // A warning that cannot be cancelled. Continue is handled by
        // ContinuarRedirecionamentoListener, which gets this activity, and Cancel by
        // CancelarRedirecionamentoListener.
        dialogo = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.mb_titulo_atencao)
                .setMessage(R.string.mb_aviso_redirecionamento_parceiro)
                .setCancelable(false)
                .setPositiveButton(R.string.mb_continuar, new ContinuarRedirecionamentoListener(this))
                .setNegativeButton(R.string.mb_cancelar, new CancelarRedirecionamentoListener())
                .create();
        dialogo.show();
    }

    public void apagarCartao(View view) {
        // A yes/no confirmation that cannot be cancelled. Only the Yes listener,
        // ConfirmarApagarCartaoListener, receives this activity.
        dialogo = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.mb_titulo_confirmar_apagar)
                .setMessage(R.string.mb_mensagem_confirmar_apagar)
                .setCancelable(false)
                .setPositiveButton(R.string.mb_sim, new ConfirmarApagarCartaoListener(this))
                .setNegativeButton(R.string.mb_nao, new CancelarApagarCartaoListener())
                .create();
        dialogo.show();
    }

    /**
     * Uses ConsultaTicketListener rather than this activity, so this result does not pass through
     * onConsultaSucesso. The progress dialog can be cancelled, and CancelarConsultaListener handles the
     * cancellation.
     */
    public final void consultarTicket() {
        // Logged before the request is sent, so a cancelled or failed query still records the
        // attempt.
        AnalyticsUtil.registrarEvento(this, AnalyticsUtil.criarEventoConsultarTicket(this, ticket.numero, null, R.string.mb_fb_cat_estacionamento));
        AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_consultar_ticket), null,  "" + ticket.numero, null, null, null);
        progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);
        progressDialog.setMessage(getString(R.string.mb_consultando));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new CancelarConsultaListener(this));
        progressDialog.show();
        // Kept in consultaTicket so onDestroy can cancel it.
        consultaTicket = new TicketQueryRequest(this, new ConsultaTicketListener(this), ticket.numero);
        consultaTicket.executar();
    }

    /**
     * Fills the ticket views, then picks form visibility from the amount due and the configured
     * payment methods. A zero or negative amount hides every payment section. If no payment method
     * is configured and the amount is positive, the forms keep their current visibility.
     */
    public final void atualizarTela() {
        ticketNumberView.setText(ticket.numero);
        try {
            // An entry date that cannot be parsed leaves the field blank instead of stopping the
            // screen.
            ticketEntryView.setText(DateFormatUtils.formatarData(ticket.dataEntrada));
        } catch (ParseException e) {
            ticketEntryView.setText("");
        }

        // getValorAPagar returns text. It is parsed here for the test below and shown at the end
        // of the method.
        double amount = Double.parseDouble(ticket.getValorAPagar());
        if (amount <= 0) {
            formularioCartao.setVisibility(View.GONE);
            formularioPix.setVisibility(View.GONE);
            botoesFormulario.setVisibility(View.GONE);
            layoutCadastrarCartao.setVisibility(View.GONE);
            layoutCartaoSalvo.setVisibility(View.GONE);
            findViewById(R.id.layout_ou).setVisibility(View.GONE);
        }  else if (!PaymentMethodRepository.obterMeiosPagamento(this).isEmpty()) {
            ArrayList<MBMeioPagamento> pagamentos = PaymentMethodRepository.obterMeiosPagamento(this);
            // Everything is hidden first, and the loop shows again only what the configured
            // methods need.
            botoesFormulario.setVisibility(View.GONE);
            formularioCartao.setVisibility(View.GONE);
            formularioPix.setVisibility(View.GONE);
            findViewById(R.id.layout_ou).setVisibility(View.GONE);
            for (MBMeioPagamento pagamento: pagamentos) {
                // For a card method, carregarDadosCartao runs, and then either the masked saved
                // card with pay buttons or, when any saved field is empty, the register prompt
                // without pay buttons is shown.
                if(pagamento.getTipo().equals(MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao)){
                    formularioCartao.setVisibility(View.VISIBLE);
                    botoesFormulario.setVisibility(View.VISIBLE);
                    carregarDadosCartao();
                    if (cartaoDocumento.equalsIgnoreCase("") || bandeiraCartao.equalsIgnoreCase("") || cartaoToken.isEmpty() || tokenizationId.isEmpty()) {
                        formularioCartao.setVisibility(View.VISIBLE);
                        botoesFormulario.setVisibility(View.GONE);
                        layoutCadastrarCartao.setVisibility(View.VISIBLE);
                        layoutCartaoSalvo.setVisibility(View.GONE);
                    } else {
                        formularioCartao.setVisibility(View.VISIBLE);
                        botoesFormulario.setVisibility(View.VISIBLE);
                        layoutCadastrarCartao.setVisibility(View.GONE);
                        layoutCartaoSalvo.setVisibility(View.VISIBLE);
                        campoCartaoMascarado.setText(cartaoMascarado);
                    }
                }
                // The Pix form is shown and focus moves to its document field.
                if(pagamento.getTipo().equals(MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix)){
                    formularioPix.setVisibility(View.VISIBLE);
                    campoDocumentoPix.requestFocus();
                }
            }
            // layout_ou becomes visible only when the list holds exactly two methods.
            if(pagamentos.size() == 2){
                findViewById(R.id.layout_ou).setVisibility(View.VISIBLE);
            }
        }
        // Loaded again after the branches, so the card fields are filled even when no card method
        // is listed.
        carregarDadosCartao();
        // Shows the same amount that was tested above, formatted as currency.
        ticketTariffView.setText(FormatadorMoeda.formatar(amount));
    }

    /**
     * Returns true when the field holds text that is neither a valid CPF nor a valid CNPJ. In that
     * case it appends the invalid-document message to mensagemValidacao, on a new line if the
     * message already has text. An empty field returns false and adds nothing.
     */
    public final boolean validarDocumento(EditText editText) {

        boolean erro = false;

        // Guards the appends below against a null message.
        if(mensagemValidacao == null)
            mensagemValidacao = "";

        if (editText.length() != 0) {
            if (!ValidadorDocumento.isCpfValido(editText.getText().toString()) && !ValidadorDocumento.isCnpjValido(editText.getText().toString())) {
                erro = true;
                if(!mensagemValidacao.equalsIgnoreCase(""))
                    mensagemValidacao += "\n";
                mensagemValidacao += getString(R.string.mb_cpf_cnpj_invalido);
            }
        }
        return erro;
    }

    /**
     * Cancels each request that is still referenced and clears its field, dismisses any dialog
     * that is still showing, and stops the validation timer, all before super.onDestroy().
     */
    @Override
    public final void onDestroy() {
        if (consultaTicket != null) {
            consultaTicket.cancelar();
            consultaTicket = null;
        }
        if (requisicaoConexao != null) {
            requisicaoConexao.cancelar();
            requisicaoConexao = null;
        }
        if (requisicaoValidacaoCartao != null) {
            requisicaoValidacaoCartao.cancelar();
            requisicaoValidacaoCartao = null;
        }
        if (pagamentoCartao != null) {
            pagamentoCartao.cancelar();
            pagamentoCartao = null;
        }
        if (this.pagamentoPix != null) {
            pagamentoPix.cancelar();
            pagamentoPix = null;
        }
        if (dialogo != null && dialogo.isShowing()) {
            dialogo.dismiss();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (timerValidacao != null) {
            timerValidacao.cancel();
        }
        super.onDestroy();
    }

    /**
     * Restarts the card validation timer while tentativasValidacao is below 300. The timer is
     * created on first use and cancelled before each restart, so only one countdown runs. At 300
     * or more, it dismisses the progress dialog, stops the timer and shows a retry error, unless
     * the activity is finishing.
     */
    public final void controlarTimer() {

        if (timerValidacao == null) {
            timerValidacao = new ValidacaoCartaoTimer(this);
        } else {
            timerValidacao.cancel();
        }

        if (tentativasValidacao < 300) {
            timerValidacao.start();
        } else {
            // Shows no dialog on a finishing activity.
            if (isFinishing()) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (timerValidacao != null) {
                timerValidacao.cancel();
            }

            // The OK button has no listener, so it only closes the alert.
            alertaErro = new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.mb_titulo_erro_validar_cartao)
                    .setMessage(R.string.mb_erro_tente_novamente)
                    .setCancelable(false)
                    .setPositiveButton(R.string.mb_ok, null)
                    .show();
        }
    }

    /**
     * Reads the saved card from a SharedPreferences file named CARTAONEPOS followed by the client
     * code and the garage's aggregator id. For example, client "123" with aggregator "45" reads
     * "CARTAONEPOS12345". Missing keys come back empty, which callers treat as no usable card. The
     * document comes from CardUtils using the same two keys.
     */
    public final void carregarDadosCartao() {
        String codigoCliente = MBFrameworkEstacionamento.getInstance(this).getCodigoCliente();
        String idAgregador = MBFrameworkEstacionamento.getInstance(this).getMBGaragemNepos().getAgregadorIdEstacionamento();
        SharedPreferences prefs = getSharedPreferences("CARTAONEPOS" + codigoCliente + idAgregador, Context.MODE_PRIVATE);
        cartaoToken = prefs.getString("CARTAOTOKEN", "");

        tokenizationId = prefs.getString("CARTAOTOKENIZATIONID", "");

        cartaoDocumento = CardUtils.obterDocumento(this, codigoCliente, idAgregador);
        bandeiraCartao = prefs.getString("BANDEIRACARTAO", "");

        // With no stored mask or brand, this gives " ()" and not an empty string.
        cartaoMascarado = prefs.getString("CARTAOMASCARADO", "") + " (" + prefs.getString("BANDEIRACARTAO", "") + ")";
    }

    /**
     * Charges the saved card directly through CardPaymentRequest. If any saved card field is
     * empty, it redraws the screen through atualizarTela and returns without charging. The
     * document field is validated again here, and the result reaches onConsultaSucesso or
     * onConsultaErro.
     */
    public final void iniciarPagamentoCartao() {
        carregarDadosCartao();

        if (cartaoDocumento.equalsIgnoreCase("") || bandeiraCartao.equalsIgnoreCase("") || cartaoToken.isEmpty() || tokenizationId.isEmpty()) {
            atualizarTela();
            return;
        }

        if (validarDocumento(campoDocumentoCartao)) {
            errosCartaoLayout.setVisibility(View.VISIBLE);
            errosCartaoView.setText(mensagemValidacao);
            findViewById(R.id.scrollView).scrollTo(0, 0);
            mostrarErro(this, getString(R.string.mb_campos_cartao_vazios));
            return;
        }
        // Clears any earlier error before sending.
        errosCartaoLayout.setVisibility(View.GONE);
        pagamentoCartao = new CardPaymentRequest(getApplication(), this);
        pagamentoCartao.idEstacionamento = MBFrameworkEstacionamento.getInstance(this).getMBGaragemNepos().getIdEstacionamento();
        pagamentoCartao.numeroTicket = ticket.numero;
        // Same amount rule as the Pix request: valor minus desconto, as default Java text.
        pagamentoCartao.valor = String.valueOf(ticket.valor - ticket.desconto);
        // The stored token identifies the card. The document sent is the one typed now, not the
        // saved cartaoDocumento.
        pagamentoCartao.tokenCartao = cartaoToken;
        pagamentoCartao.documento = campoDocumentoCartao.getText().toString();
        pagamentoCartao.executar();
    }

    /**
     * Dispatches failures by request type. A failed ticket query is logged, tracked and shown.
     * Card failures branch on res.erro.codigo: -500 and -401 report and record the failure, codes
     * 11, 12, 4, 7 and 9 also query the ticket again, and any other code queries again with this
     * activity as the listener. Pix failures show the server's message when it has one.
     */
    @Override
    public final void onConsultaErro(ConexaoRequest res) {
        // A finishing activity gets no UI update.
        if (isFinishing()) {
            return;
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (res instanceof TicketQueryRequest) {
            String msg = getString(R.string.mb_erro_conexao_pagar_ticket);
            EventoBuilder evento = AnalyticsUtil.criarEventoResultadoConsulta(this, R.string.mb_fb_cat_estacionamento, false, ticket.numero).comMensagemErro(msg);
            evento.parametros.putString("usou_placa", null);
            AnalyticsUtil.registrarEvento(this, evento);
            AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_ao_consultar_ticket), msg, "" + ticket.numero, null, null, null);
            // The tracking event is sent only when a tracking id is configured.
            if (MBFrameworkEstacionamento.getInstance(this).getTrackingId() != null && !MBFrameworkEstacionamento.getInstance(this).getTrackingId().isEmpty()) {
                EventoTrackingTask tarefa = new EventoTrackingTask(this, res, "consulta_ticket", MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), "" + ticket.numero);
                tarefa.falha = true;
                tarefa.mensagem = msg;
                tarefa.resposta = res.getResposta();
                tarefa.executar();
            }

            mostrarErro(this, msg);
        } else if (res instanceof CardPaymentRequest) {
            String msg = getString(R.string.mb_erro_conexao_pagar_ticket);
            // The code passed to the listener is the text of res.codigoErro, while the branches
            // below test res.erro.codigo.
            String codigoErro = String.valueOf(res.codigoErro);
            // These two codes report the failure without querying the ticket again.
            if (res.erro.codigo == -500 || res.erro.codigo == -401) {
                if (MBFrameworkEstacionamento.getInstance(this).getNeposListener() != null) {
                    MBFrameworkEstacionamento.getInstance(this).getNeposListener().erroAoSolicitarPagamentoNepos(ticket.numero, msg, codigoErro, MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao);
                }
                EventoBuilder evento = new EventoBuilder(R.string.mb_fb_cat_estacionamento, this, "solicitar_pgto_estac_concluido")
                        .comSucesso(false);
                evento.parametros.putString("usou_placa", null);
                AnalyticsUtil.registrarEvento(this, evento.comTicket(ticket.numero));
                AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_solicitar_pagamento), msg, "" + ticket.numero, null, null, null);
                registrarTransacao(res, true, msg, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
                mostrarErro(this, msg);
            } else if (res.erro.codigo == 11 || res.erro.codigo == 12 || res.erro.codigo == 4 || res.erro.codigo == 7 || res.erro.codigo == 9) {
                // Transação recusada: consulta o ticket de novo e informa o motivo
                consultarTicket();
                // Codes 9, 7 and 4 get a specific reason inside mb_erro_transacao, while 11 and 12
                // keep the generic connection message. The re-query started above goes through
                // consultarTicket, whose result is handled by ConsultaTicketListener, not by
                // onConsultaSucesso.
                if (res.erro.codigo == 9) {
                    msg = getString(R.string.mb_erro_transacao, getString(R.string.mb_erro_transacao_cancelada));
                }
                if (res.erro.codigo == 7) {
                    msg = getString(R.string.mb_erro_transacao, getString(R.string.mb_erro_transacao_negada));
                }
                if (res.erro.codigo == 4) {
                    msg = getString(R.string.mb_erro_transacao, getString(R.string.mb_erro_transacao_expirada));
                }
                if (MBFrameworkEstacionamento.getInstance(this).getNeposListener() != null) {
                    MBFrameworkEstacionamento.getInstance(this).getNeposListener().erroAoSolicitarPagamentoNepos(ticket.numero, msg, codigoErro, MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao);
                }
                EventoBuilder evento = new EventoBuilder(R.string.mb_fb_cat_estacionamento, this, "solicitar_pgto_estac_concluido")
                        .comSucesso(false);
                evento.parametros.putString("usou_placa", null);
                AnalyticsUtil.registrarEvento(this, evento.comTicket(ticket.numero));
                AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_solicitar_pagamento), msg, "" + ticket.numero, null, null, null);
                mostrarErro(this, msg);
                registrarTransacao(res, true, msg, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
            } else {
                if (MBFrameworkEstacionamento.getInstance(this).getNeposListener() != null) {
                    MBFrameworkEstacionamento.getInstance(this).getNeposListener().erroAoSolicitarPagamentoNepos(ticket.numero, msg, codigoErro, MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao);
                }
                EventoBuilder evento = new EventoBuilder(R.string.mb_fb_cat_estacionamento, this, "solicitar_pgto_estac_concluido")
                        .comSucesso(false);
                evento.parametros.putString("usou_placa", null);
                AnalyticsUtil.registrarEvento(this, evento.comTicket(ticket.numero));
                AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_solicitar_pagamento), msg, "" + ticket.numero, null, null, null);

                AnalyticsUtil.registrarEvento(this, AnalyticsUtil.criarEventoConsultarTicket(this, ticket.numero, null, R.string.mb_fb_cat_estacionamento));
                AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_consultar_ticket), null, "" + ticket.numero, null, null, null);
                // A new cancellable dialog replaces the one dismissed above, and
                // CancelarNovaConsultaListener handles its cancellation.
                progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);
                progressDialog.setMessage(getString(R.string.mb_consultando));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(new CancelarNovaConsultaListener(this));
                progressDialog.show();
                // The re-query after an unrecognised card error uses this activity as listener, so
                // its result comes back to onConsultaSucesso. There a zero balance is reported as a
                // successful card payment and opens the confirmation screen, and any other balance
                // is reported as a failure.
                consultaTicket = new TicketQueryRequest(this, this, ticket.numero);
                consultaTicket.executar();
            }
        } else if (res instanceof PixPaymentNeposRequest) {
            // The generic unexpected-error text is used only when the server message is empty.
            String msg = getString(R.string.mb_erro_conexao_inesperado);
            String codigoErro = String.valueOf(res.codigoErro);

            if(!res.erro.getMensagem().equalsIgnoreCase(""))
                msg = res.erro.getMensagem();

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            mostrarErro(this, msg);
            if (MBFrameworkEstacionamento.getInstance(this).getNeposListener() != null) {
                MBFrameworkEstacionamento.getInstance(this).getNeposListener().erroAoSolicitarPagamentoNepos(ticket.numero, msg, codigoErro, MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix);
            }
            AnalyticsUtil.registrarEvento(this, new EventoBuilder(R.string.mb_fb_cat_estacionamento, this, "solicitar_pgto_estac_pix_concluido")
                    .comTicket(ticket.numero).comSucesso(false).comBandeira(null).comDocumento(null).comPlaca(null).comCupom(null));
            AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_ao_solicitar_pagamento_pix), msg, "" + ticket.numero, null);
            // Recorded with erro false, so the tracking task gets no failure flag, message or
            // response for Pix failures.
            registrarTransacao(res, false, msg, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
        }
    }

    /**
     * Dispatches successes by request type: a refreshed ticket, a card charge or a Pix charge.
     * Each path informs the getNeposListener() listener if one is set and logs analytics. The card
     * and Pix paths, and a zero balance after a re-query, open the next screen through their
     * launchers.
     */
    @Override
    public final void onConsultaSucesso(ConexaoRequest res) {
        if (isFinishing()) {
            return;
        }
        // Same rule as in onConsultaErro: progressDialog must already exist when any request returns.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (res instanceof TicketQueryRequest) {
            // Replaces the ticket with the refreshed one before redrawing, so later attempts use
            // its new amount and deadline.
            this.ticket = (TicketNepos) res.resultado;
            atualizarTela();
            AnalyticsUtil.registrarEvento(this, AnalyticsUtil.criarEventoResultadoConsulta(this, R.string.mb_fb_cat_estacionamento, true, ticket.numero));
            AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_sucesso_ao_consultar_ticket), null,  "" + ticket.numero, null, null, null);
            new EventoTrackingTask(this, res, "consulta_ticket", MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), ticket.numero).executar();

            double amount = Double.parseDouble(ticket.getValorAPagar());
            if (amount <= 0) {
                if (MBFrameworkEstacionamento.getInstance(this).getNeposListener() != null) {
                    Date entrada = null;
                    try {
                        // The entry date is formatted as dd/MM/yyyy HH:mm text and parsed back
                        // into a Date. If that fails, the listener gets null for it.
                        entrada = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).parse(DateFormatUtils.formatarData(ticket.dataEntrada));
                    } catch (ParseException e) { }
                    // The amount is passed in cents: getValorAPagar is parsed as a float,
                    // multiplied by 100 and rounded, so "10.5" gives 1050. No integration id or
                    // transaction id exists on this path, so both are passed as null.
                    MBFrameworkEstacionamento.getInstance(this).getNeposListener().sucessoAoSolicitarPagamentoNepos(ticket.numero, null, null, Math.round(Float.parseFloat(ticket.getValorAPagar()) * 100), entrada, MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao);
                }
                AnalyticsUtil.registrarEvento(this, new EventoBuilder(R.string.mb_fb_cat_estacionamento, this, "solicitar_pgto_estac_concluido")
                        .comSucesso(true)
                        .comTicket(ticket.numero));
                AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_solicitou_pagamento_sucesso), "" + ticket.numero);
                registrarTransacao(res, false, null, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());

                // Unlike the card-payment path, no identificacao_integracao extra is added.
                Intent confirmar = new Intent(this, ConfirmarPedidoNeposActivity.class);
                confirmar.putExtra("ticketNepos", ticket);
                launcherConfirmarPedido.launch(confirmar);
            } else {

                // A positive balance after the re-query is reported as a failed card payment, with
                // no error code for the listener.
                String msg = getString(R.string.mb_erro_conexao_pagar_ticket_consultado);
                if (MBFrameworkEstacionamento.getInstance(this).getNeposListener() != null) {
                    MBFrameworkEstacionamento.getInstance(this).getNeposListener().erroAoSolicitarPagamentoNepos(ticket.numero, msg, null, MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao);
                }
                EventoBuilder evento = new EventoBuilder(R.string.mb_fb_cat_estacionamento, this, "solicitar_pgto_estac_concluido")
                        .comSucesso(false);
                evento.parametros.putString("usou_placa", null);
                AnalyticsUtil.registrarEvento(this, evento.comTicket(ticket.numero));
                AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_solicitar_pagamento), msg, "" + ticket.numero, null, null, null);
                registrarTransacao(res, true, msg, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());

                mostrarErro(this, msg);
            }
        } else if (res instanceof CardPaymentRequest) {
            // The integration id is read through PagamentoNeposRequest.
            String identificacaoIntegracao = ((PagamentoNeposRequest) res).identificacaoIntegracao;

            if (MBFrameworkEstacionamento.getInstance(this).getNeposListener() != null) {
                Date entrada = null;
                try {
                    entrada = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).parse(DateFormatUtils.formatarData(ticket.dataEntrada));
                } catch (ParseException e) { }
                // Same cents conversion as above, here with the integration id from the request.
                MBFrameworkEstacionamento.getInstance(this).getNeposListener().sucessoAoSolicitarPagamentoNepos(ticket.numero, identificacaoIntegracao, null, Math.round(Float.parseFloat(ticket.getValorAPagar()) * 100), entrada, MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao);
            }
            AnalyticsUtil.registrarEvento(this, new EventoBuilder(R.string.mb_fb_cat_estacionamento, this, "solicitar_pgto_estac_concluido")
                    .comSucesso(true)
                    .comTicket(ticket.numero));
            AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_solicitou_pagamento_sucesso), "" + ticket.numero);

            Intent confirmar = new Intent(this, ConfirmarPedidoNeposActivity.class);
            confirmar.putExtra("identificacao_integracao", identificacaoIntegracao);
            confirmar.putExtra("ticketNepos", ticket);
            launcherConfirmarPedido.launch(confirmar);
        } else if (res instanceof PixPaymentNeposRequest) {
            String identificacaoIntegracao = ((PixPaymentNeposRequest) res).identificacaoIntegracao;
            // The ticket is attached to the Pix transaction so the Pix screen receives both in the
            // one "transacao_pix" extra.
            TransacaoPixNepos transacao = (TransacaoPixNepos)res.resultado;
            transacao.ticket = ticket;

            if (MBFrameworkEstacionamento.getInstance(this).getNeposListener() != null) {
                Date entrada = null;
                try {
                    entrada = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).parse(DateFormatUtils.formatarData(ticket.dataEntrada));
                } catch (ParseException e) { }
                // Pix is the only path that passes a transaction id to the listener.
                MBFrameworkEstacionamento.getInstance(this).getNeposListener().sucessoAoSolicitarPagamentoNepos(ticket.numero, identificacaoIntegracao, transacao.idTransacao, Math.round(Float.parseFloat(ticket.getValorAPagar()) * 100), entrada, MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix);
            }
            AnalyticsUtil.registrarEvento(this, new EventoBuilder(R.string.mb_fb_cat_estacionamento, this, "solicitar_pgto_estac_pix_concluido")
                    .comTicket(ticket.numero).comSucesso(true).comBandeira(null).comDocumento(null).comPlaca(null).comCupom(null));
            AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_solicitou_pagamento_pix_com_sucesso), getString(R.string.mb_ga_label_pix), "" + ticket.numero, null);
            registrarTransacao(res, false, null, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());

            // The Intent is built with the application context, but the result still returns
            // through launcherPagamentoPix to PagamentoPixResultCallback.
            Intent exibirCodigoPix = new Intent(getApplicationContext(), PagarTicketPixNeposActivity.class);
            exibirCodigoPix.putExtra("transacao_pix", transacao);
            launcherPagamentoPix.launch(exibirCodigoPix);
        }
    }

    /**
     * Sends a "pagamento_ticket" tracking event for a request. The failure flag, message and raw
     * response are set only when erro is true. A null request sends nothing, and a missing ticket
     * sends a null ticket number.
     */
    public final void registrarTransacao(ConexaoRequest res, boolean erro, String erroDescricao, String codigoCliente) {
        if (res != null) {
            EventoTrackingTask tarefa = new EventoTrackingTask(this, res, "pagamento_ticket", codigoCliente, ticket != null ? ticket.numero : null);

            if (erro) {
                tarefa.falha = erro;
                tarefa.mensagem = erroDescricao;
                tarefa.resposta = res.getResposta();
            }
            tarefa.executar();
        }
    }
}
