/*
 * Runs the screen that pays a parking ticket through the LinkC flow. The ticket comes from the
 * launching intent and fills the tariff, discount and promotion-banner views. The user then pays
 * either with a card typed into the form or with a card saved in shared preferences. Tapping pay
 * goes through pagar, which may first ask a registered LinkC listener for permission. A typed card
 * is sent by enviarPagamento; a saved card goes through the security-code dialog and
 * enviarPagamentoComCodigo. Results come back to onConsultaSucesso and onConsultaErro, which also
 * handle the ticket re-queries made with ConsultaCupomTask. The ticket, the progress dialog and
 * the cached card strings are shared across these steps.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.ralratro.mbframeworkestacionamento.componente.ControleTarifaView;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConsultaCupomTask;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConsultaListener;
import br.com.ralratro.mbframeworkestacionamento.conexao.EventoTrackingTask;
import br.com.ralratro.mbframeworkestacionamento.conexao.PagamentoLinkcRequest;
import br.com.ralratro.mbframeworkestacionamento.modelo.ReciboPagamento;
import br.com.ralratro.mbframeworkestacionamento.modelo.Ticket;
import br.com.ralratro.mbframeworkestacionamento.util.AnalyticsHelper;
import br.com.ralratro.mbframeworkestacionamento.util.AnalyticsUtil;
import br.com.ralratro.mbframeworkestacionamento.util.CardUtils;
import br.com.ralratro.mbframeworkestacionamento.util.DateFormatUtils;
import br.com.ralratro.mbframeworkestacionamento.util.EventoBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.FormatadorMoeda;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.ParseException;

/**
 * Acts as the ConsultaListener for every request created with this activity as listener. Both
 * payment results and the coupon re-query started from onConsultaErro land in the same two
 * callbacks, which tell them apart with instanceof.
 */
public class PagarTicketLinkcActivity extends BaseTicketActivity implements ConsultaListener, ApiRequest {
    /**
     * Threshold for the parsed ticket value. Anything at or below it counts as nothing left to
     * pay, for example a value of "0.00".
     */
    public static final int ZERO_VALUE = 0;

    /**
     * Current ticket. It is replaced on restore, on a result from the discount list, and after a
     * successful coupon query. Most methods dereference it directly. onCreate returns early when
     * no ticket is found, and then nothing is wired.
     */
    public Ticket ticket;
    /**
     * Assigned only when a payment request succeeds, then handed to ReciboLinkcActivity as the
     * "recibo_linkc" extra.
     */
    public ReciboPagamento reciboPagamento;
    public ControleTarifaView controleTarifa;
    public LinearLayout botoesFormulario;
    public RelativeLayout banner;
    /**
     * Set by fecharBanner, so later calls to configurarBanner keep the banner hidden. It is not
     * written to the saved state, so it starts false again after the activity is recreated.
     */
    public boolean fecharBanner;
    public ImageView poweredByView;

    /**
     * Cache of the saved card filled by carregarDadosCartao. These fields start null, so
     * carregarDadosCartao has to run before any of them is compared. Empty strings mean nothing is
     * stored.
     */
    public String cartaoCriptografado;
    public String cartaoMascarado;
    public String bandeiraCartao;
    public String portadorCartao;

    /**
     * Both in-flight requests are kept in fields so onDestroy can cancel whichever one is still
     * running. Each new request overwrites the previous reference.
     */
    public PagamentoLinkcRequest pagamentoRequest;
    public ConsultaCupomTask consultaRequest;

    @Override
    public final int getLayoutId() {
        return R.layout.mb_pagar_ticket_estacionamento_linkc;
    }

    @Override
    public final String[] getCardBrands() {
        // Supported card brands come from a LinkC-specific resource array rather than being fixed
        // in code.
        return getResources().getStringArray(R.array.mb_bandeiras_linkc);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ticket is read under the key "ticketLinkc". onSaveInstanceState and the
        // discount-list result use the same key.
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            ticket = bundle.getParcelable("ticketLinkc");
            // Without a ticket the method stops after super.onCreate. The form is then not
            // initialized or filled, and every later handler that touches ticket would fail.
            if (ticket == null) {
                return;
            }
            botoesFormulario = findViewById(R.id.pagamento_wraper_botoes_formulario);
            poweredByView = findViewById(R.id.poweredbyView);
            // The powered-by image is hidden only when the framework configuration asks for it.
            // Otherwise it stays as laid out.
            if (MBFrameworkEstacionamento.getInstance(this).deveEsconderPoweredBy()) {
                poweredByView.setVisibility(View.GONE);
            }
            // The form is initialized before preencherTicket runs, and preencherTicket writes into
            // the form's views.
            inicializarFormulario();
            preencherTicket();
        }
    }

    @Override
    public final String getTicketId() {
        if (ticket != null) {
            return ticket.numero;
        }
        return null;
    }

    @Override
    public final boolean podeSalvarCartao() {
        return true;
    }

    @Override
    public final void onDestroy() {
        // Pending requests are cancelled and cleared before the base teardown. The isFinishing
        // checks at the top of both callbacks still guard any result that arrives anyway.
        if (pagamentoRequest != null) {
            pagamentoRequest.cancelar();
            pagamentoRequest = null;
        }
        if (consultaRequest != null) {
            consultaRequest.cancelar();
            consultaRequest = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onCartaoApagado() {
        // Deletes the stored card for the current client code. It then swaps the saved-card panel
        // back for the entry form and shows the save checkbox again, the reverse of what
        // preencherTicket does when a complete saved card exists.
        CardUtils.removerCartao(this, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
        layoutCartaoSalvo.setVisibility(View.GONE);
        layoutCadastroCartao.setVisibility(View.VISIBLE);
        checkSalvarCartao.setVisibility(View.VISIBLE);

        AnalyticsUtil.registrarEvento(this, AnalyticsUtil.criarEventoRemoverItem(this, R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_cartao_de_credito));
        // The ticket number is concatenated with "" so a null number is logged as the text "null"
        // instead of throwing.
        AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_cartao_credito_estacionamento_apagado), "" + ticket.numero);
    }

    @Override
    public final void selecionarBandeira(String bandeira) {
        // The brand is forwarded unchanged first. "Mastercard" is then forwarded again as
        // "Master", so the second call's selection is the one left in place. For example,
        // selecting "Mastercard" ends with the superclass holding "Master".
        if(bandeira != null) {
            super.selecionarBandeira(bandeira);

            if(bandeira.equals("Mastercard")){
                super.selecionarBandeira("Master");
            }

        }else{
            // The cast makes the call resolve to the String-typed superclass method when passing
            // null.
            super.selecionarBandeira((String) null);
        }
    }

    /**
     * Rebuilds every ticket-dependent view from the current ticket. It is called from onCreate,
     * onRestoreInstanceState, the discount-list result and a coupon query that still leaves
     * something to pay, so it must be safe to run repeatedly on the same views.
     */
    public final void preencherTicket() {
        controleTarifa = findViewById(R.id.controle_tarifa_view);

        textoNumeroTicket.setText(ticket.numero);

        // A date that DateFormatUtils cannot parse leaves the entry-date text blank instead of
        // failing the whole refill.
        try {
            textoDataEntrada.setText(DateFormatUtils.formatarData(ticket.dataEntrada));
        } catch (ParseException e) {
            textoDataEntrada.setText("");
        }

        // The value is stored as text and parsed here. A non-numeric value throws
        // NumberFormatException before any tariff view is touched.
        double valor = Double.parseDouble(ticket.valor);
        configurarBanner();
        controleTarifa.textoTarifa.setText(FormatadorMoeda.formatar(valor));
        controleTarifa.labelTarifa.setVisibility(View.VISIBLE);
        // The discount block is hidden first and shown again only when the ticket has a discount.
        // A refill after the discount was removed therefore clears the old promotion title.
        controleTarifa.findViewById(R.id.wrapper_desconto_tarifa).setVisibility(View.GONE);

        if (ticket.temDesconto()) {
            String tituloPromocao = ticket.promocao.getTitulo();
            View wrapperDesconto = controleTarifa.findViewById(R.id.wrapper_desconto_tarifa);
            View labelDesconto = controleTarifa.findViewById(R.id.label_desconto);
            wrapperDesconto.setVisibility(View.VISIBLE);
            labelDesconto.setVisibility(View.VISIBLE);
            controleTarifa.textoDesconto.setText(tituloPromocao);
            controleTarifa.atualizarDesconto();
            controleTarifa.textoDesconto.setVisibility(View.VISIBLE);
        }

        Button botaoRemoverDesconto = findViewById(R.id.botao_remover_desconto);
        // A new click listener is attached on each refill, replacing the previous one on the same
        // button.
        botaoRemoverDesconto.setOnClickListener(new RemoverDescontoClickListener(this));

        // The remove-discount controls follow descontoAplicado only, not temDesconto. A ticket can
        // show a discount title without offering removal.
        if (ticket.descontoAplicado) {
            findViewById(R.id.wrapper_remover_desconto).setVisibility(View.VISIBLE);
            findViewById(R.id.wrapper_botoes_desconto).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.wrapper_remover_desconto).setVisibility(View.GONE);
            findViewById(R.id.wrapper_botoes_desconto).setVisibility(View.GONE);
        }

        // Worked case: value "0.00" parses to 0.0, which is at most ZERO_VALUE, so the total and
        // the form buttons are hidden. If the ticket also has a discount, the buttons come back so
        // the discounted payment can still be sent.
        if (valor <= ZERO_VALUE) {
            textoTotal.setVisibility(View.GONE);
            botoesFormulario.setVisibility(View.GONE);

            if (ticket.temDesconto()) {
                botoesFormulario.setVisibility(View.VISIBLE);
            }
        } else {
            textoTotal.setVisibility(View.VISIBLE);
            botoesFormulario.setVisibility(View.VISIBLE);
        }

        //Carregando os dados do cartao
        carregarDadosCartao();
        // The saved-card panel replaces the entry form only when all four stored strings are
        // non-empty. Nothing here switches back to the form when the check fails; that is left to
        // onCartaoApagado.
        if (!cartaoCriptografado.equalsIgnoreCase("") && !cartaoMascarado.equalsIgnoreCase("") && !portadorCartao.isEmpty() && !bandeiraCartao.isEmpty()) {
            layoutCartaoSalvo.setVisibility(View.VISIBLE);
            layoutCadastroCartao.setVisibility(View.GONE);
            checkSalvarCartao.setVisibility(View.GONE);
            textoCartaoMascarado.setText(cartaoMascarado);
        }
    }

    public final void configurarBanner() {
        banner = findViewById(R.id.banner_descontos_estacionamento_include);
        // The whole banner opens the promotion list; its close control is wired separately to
        // fecharBanner.
        banner.setOnClickListener(this::abrirListaDescontos);

        if (MBFrameworkEstacionamento.getInstance(this).getLinkcListener() != null) {
            String textoBanner = MBFrameworkEstacionamento.getInstance(this).getLinkcListener().textoBannerPromocoesDisponiveis(getTicketId(), MBFrameworkEstacionamento.getInstance(this).getMBGaragemLinkc().getNomeGaragem());
            // Banner text from the LinkC listener overrides the layout text only when it is
            // non-empty. An empty string keeps whatever the layout already shows.
            if (!textoBanner.isEmpty()) {
                TextView txtBanner = findViewById(R.id.descricao_promo_estacionamento);
                txtBanner.setText(textoBanner);
            }
        }


        // The banner is shown only if all four conditions hold. Example: not closed, promotion
        // available, no discount applied and value "12.50" gives a visible banner. The same ticket
        // with value "0" hides it.
        if (!fecharBanner && ticket.promocaoDisponivel && !ticket.descontoAplicado && Double.parseDouble(ticket.valor) > ZERO_VALUE) {
            banner.setVisibility(View.VISIBLE);
        } else {
            banner.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Saves the ticket under the same key the intent and the discount-list result use, so
        // restoring reads a single key.
        outState.putParcelable("ticketLinkc", ticket);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        // The ticket is restored and the views are refilled before super.onRestoreInstanceState.
        // The platform's saved widget state, such as typed text, is then applied after the refill.
        ticket = savedInstanceState.getParcelable("ticketLinkc");
        preencherTicket();
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 108 is the request code used by abrirListaDescontos. Only a successful result that
        // carries data replaces the ticket, so cancelling the list leaves the current ticket
        // untouched.
        if (requestCode == 108 && resultCode == RESULT_OK && data != null) {
            ticket = data.getParcelableExtra("ticketLinkc");
            preencherTicket();
        }
    }

    /**
     * Pays with the card typed into the form. The holder name is trimmed, and the progress dialog
     * stays up until onConsultaSucesso or onConsultaErro.
     */
    public final void enviarPagamento() {
        dialogProgresso = new ProgressDialog(this, R.style.MBAlertDialog);
        dialogProgresso.setMessage(getString(R.string.mb_enviando));
        dialogProgresso.setIndeterminate(true);
        dialogProgresso.setCancelable(false);
        dialogProgresso.show();

        layoutErros.setVisibility(View.GONE);
        // The expiry text is copied as typed. Any reformatting is left to the request.
        String dataValidade = campoDataValidade.getText().toString();

        // A fresh request is built for each attempt and stored in the field, so onDestroy cancels
        // the latest one.
        pagamentoRequest = new PagamentoLinkcRequest(getApplication(), this);
        pagamentoRequest.codigoGaragem = ticket.codigoGaragem;
        pagamentoRequest.numeroCartao = campoNumeroCartao.getText().toString();
        pagamentoRequest.portadorCartao = campoNomeTitular.getText().toString().trim();
        pagamentoRequest.dataValidadeCartao = dataValidade;
        pagamentoRequest.codigoSegurancaCartao = campoCodigoSeguranca.getText().toString();
        pagamentoRequest.bandeiraCartao = getSelectedCardBrand();
        // The request is only told whether to save the card. The local copy in preferences is
        // written in onConsultaSucesso, and only if the receipt returns an encrypted card.
        pagamentoRequest.salvarCartao = checkSalvarCartao.isChecked();
        pagamentoRequest.documento = campoDocumento.getText().toString();
        pagamentoRequest.codigoCliente = MBFrameworkEstacionamento.getInstance(this).getCodigoCliente();

        pagamentoRequest.executar();
    }

    public final void prosseguirPagamento() {
        // Registra o início do pagamento, indicando se há cartão gravado para o estacionamento ativo
        String numeroTicket = ticket.numero;
        Bundle bundle = new Bundle();
        bundle.putString("categoria", getString(R.string.mb_fb_cat_estacionamento));
        if (numeroTicket != null) {
            bundle.putString("ticket", numeroTicket);
        }
        MBFrameworkEstacionamento instance = MBFrameworkEstacionamento.getInstance(this);
        // The card check depends on the active parking provider. WPS, LINKC and NEPOS each look up
        // their own stored card, and any other provider leaves the flag false. Example: with LINKC
        // active and a stored masked card, the event carries the "yes" string.
        boolean cartaoGravado = instance.getEstacionamentoAtivado() == MBFrameworkEstacionamento.WPS
                ? !CardUtils.getCartaoWps(this, instance.getCodigoCliente()).isEmpty() : false;
        if (instance.getEstacionamentoAtivado() == MBFrameworkEstacionamento.LINKC) {
            cartaoGravado = !CardUtils.getCartaoLinkc(this, instance.getCodigoCliente()).isEmpty();
        }
        if (instance.getEstacionamentoAtivado() == MBFrameworkEstacionamento.NEPOS) {
            cartaoGravado = !CardUtils.getCartaoNepos(this, instance.getCodigoCliente(),
                    instance.getMBGaragemNepos().getAgregadorIdEstacionamento()).isEmpty();
        }
        if (MBFrameworkEstacionamento.getInstance(this).getFirebaseListener() != null) {
            bundle.putString("cartao_credito_gravado",
                    cartaoGravado ? getString(R.string.mb_fb_sim) : getString(R.string.mb_fb_nao));
            MBFrameworkEstacionamento.getInstance(this).getFirebaseListener()
                    .realizouEvento("pagar_estacionamento_iniciado", bundle);
        }
        AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_pagar), null, "" + ticket.numero, null, null, null);

        // A discounted ticket skips the saved card and pays straight from the form fields. Without
        // a discount, a complete saved card opens the security-code dialog, and its confirmation
        // continues in onCodigoSegurancaConfirmado.
        if (ticket.temDesconto()) {
            enviarPagamento();
        } else {
            // The cache is reloaded here because the stored card may have been written or deleted
            // since the last refill.
            carregarDadosCartao();
            if (!cartaoCriptografado.equalsIgnoreCase("") && !cartaoMascarado.equalsIgnoreCase("") && !portadorCartao.isEmpty() && !bandeiraCartao.isEmpty()) {
                SecurityCodeDialog dialog = new SecurityCodeDialog();
                dialog.bandeira = bandeiraCartao;
                dialog.show(getSupportFragmentManager(), "CodigoSegurancaDialogFragment");
            } else {
                enviarPagamento();
            }
        }
    }

    /**
     * Pays with the stored encrypted card. Unlike enviarPagamento, it sends no card number,
     * expiry, brand or save flag. The holder comes from preferences, and only the security code is
     * newly typed.
     */
    public final void enviarPagamentoComCodigo(String codigoSegurancaCartao) {
        dialogProgresso = new ProgressDialog(this, R.style.MBAlertDialog);
        dialogProgresso.setMessage(getString(R.string.mb_enviando));
        dialogProgresso.setIndeterminate(true);
        dialogProgresso.setCancelable(false);
        dialogProgresso.show();

        layoutErros.setVisibility(View.GONE);

        pagamentoRequest = new PagamentoLinkcRequest(getApplication(), this);
        pagamentoRequest.codigoGaragem = ticket.codigoGaragem;
        pagamentoRequest.cartaoCriptografado = cartaoCriptografado;
        pagamentoRequest.codigoSegurancaCartao = codigoSegurancaCartao;
        pagamentoRequest.portadorCartao = portadorCartao;
        pagamentoRequest.documento = campoDocumento.getText().toString();
        pagamentoRequest.codigoCliente = MBFrameworkEstacionamento.getInstance(this).getCodigoCliente();

        pagamentoRequest.executar();
    }

    /**
     * Click handler for the pay button. It hides the soft keyboard using the clicked view's window
     * token before anything else.
     */
    public void pagar(View view) {
        ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(),0);

        // Registra o início do pagamento, indicando se há cartão gravado para o estacionamento ativo
        String numeroTicket = ticket.numero;
        Bundle bundle = new Bundle();
        bundle.putString("categoria", getString(R.string.mb_fb_cat_estacionamento));
        if (numeroTicket != null) {
            bundle.putString("ticket", numeroTicket);
        }
        MBFrameworkEstacionamento instance = MBFrameworkEstacionamento.getInstance(this);
        boolean cartaoGravado = instance.getEstacionamentoAtivado() == MBFrameworkEstacionamento.WPS
                ? !CardUtils.getCartaoWps(this, instance.getCodigoCliente()).isEmpty() : false;
        if (instance.getEstacionamentoAtivado() == MBFrameworkEstacionamento.LINKC) {
            cartaoGravado = !CardUtils.getCartaoLinkc(this, instance.getCodigoCliente()).isEmpty();
        }
        if (instance.getEstacionamentoAtivado() == MBFrameworkEstacionamento.NEPOS) {
            cartaoGravado = !CardUtils.getCartaoNepos(this, instance.getCodigoCliente(),
                    instance.getMBGaragemNepos().getAgregadorIdEstacionamento()).isEmpty();
        }
        if (MBFrameworkEstacionamento.getInstance(this).getFirebaseListener() != null) {
            bundle.putString("cartao_credito_gravado",
                    cartaoGravado ? getString(R.string.mb_fb_sim) : getString(R.string.mb_fb_nao));
            MBFrameworkEstacionamento.getInstance(this).getFirebaseListener()
                    .realizouEvento("pagar_estacionamento_iniciado", bundle);
        }
        AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_pagar), null, "" + ticket.numero, null, null, null);

        // Field validation and the saved-card shortcut run only for tickets without a discount. A
        // discounted ticket goes straight to the listener check or prosseguirPagamento.
        if (!ticket.temDesconto()) {

            carregarDadosCartao();
            boolean camposEstaoVazios = false;

            layoutErros.setVisibility(View.GONE);
            // The shared error text is reset before the checks, so a message left from an earlier
            // attempt is not shown again.
            mensagemErro = "";

            // The card fields are checked only when no saved card is cached. The document field is
            // checked in the else branch, so it is not checked when there is no saved card and the
            // card fields fail.
            if (cartaoCriptografado.equalsIgnoreCase("") && cartaoMascarado.equalsIgnoreCase("") && camposCartaoInvalidos()) {
                camposEstaoVazios = true;
            } else if (campoPossuiErro(campoDocumento)) {
                camposEstaoVazios = true;
            }

            if (camposEstaoVazios) {
                layoutErros.setVisibility(View.VISIBLE);
                textoErroCartao.setText(mensagemErro);
                // The scroll view returns to the top so the error layout above the form is
                // visible, and focus is cleared from the field being edited.
                findViewById(R.id.scrollView).scrollTo(0, 0);
                findViewById(R.id.scrollView).clearFocus();
                mostrarErro(this, getString(R.string.mb_campos_cartao_vazios));
                return;
            }
            // A complete saved card stops here in favour of the security-code dialog. Even when a
            // LinkC listener is set, the listener is asked later, in onCodigoSegurancaConfirmado,
            // not on this path.
            if (!cartaoCriptografado.equalsIgnoreCase("") && !cartaoMascarado.equalsIgnoreCase("") && !portadorCartao.isEmpty() && !bandeiraCartao.isEmpty()) {
                SecurityCodeDialog dialog = new SecurityCodeDialog();
                dialog.bandeira = bandeiraCartao;
                dialog.show(getSupportFragmentManager(), "CodigoSegurancaDialogFragment");
                return;
            }
        }

        // When a LinkC listener is set, it is asked on the task's executor whether the ticket may
        // be paid before payment continues. The progress dialog cannot be cancelled in the meantime.
        if (MBFrameworkEstacionamento.getInstance(this).getLinkcListener() != null) {
            // Unlike the saved-card path, this task carries the ticket but no security code.
            SolicitacaoPagamentoLinkcTask solicitacaoPagamento = new SolicitacaoPagamentoLinkcTask(this);
            solicitacaoPagamento.ticket = ticket;
            dialogProgresso = new ProgressDialog(this, R.style.MBAlertDialog);
            dialogProgresso.setMessage(getString(R.string.mb_carregando));
            dialogProgresso.setIndeterminate(true);
            dialogProgresso.setCancelable(false);
            dialogProgresso.show();
            solicitacaoPagamento.executor.execute(new SolicitacaoPagamentoLinkcRunnable(solicitacaoPagamento));
        } else {
            prosseguirPagamento();
        }
    }

    @Override
    public final void onConsultaSucesso(ConexaoRequest request) {
        // Results that arrive while the activity is finishing are dropped, so no dialog or new
        // activity is started for a closing screen.
        if (isFinishing()) {
            return;
        }

        if (dialogProgresso.isShowing()) {
            dialogProgresso.dismiss();
        }

        // A coupon query result replaces the ticket. The number and promotion are copied over from
        // the current ticket first, so those two fields survive the replacement.
        if (request instanceof ConsultaCupomTask) {
            Ticket ticketConsultado = (Ticket) request.resultado;
            ticketConsultado.numero = ticket.numero;
            ticketConsultado.promocao = ticket.promocao;
            ticket = ticketConsultado;

            // After a re-query, a value at or below zero with no discount means the ticket counts
            // as paid, and a non-cancellable dialog tells the user so. Any other outcome refills
            // the screen with the fresh ticket and shows an error message.
            if (Double.parseDouble(ticket.valor) <= ZERO_VALUE && !ticket.temDesconto()) {

                String mensagem = getString(R.string.mb_ticket_pago_com_sucesso);
                DialogInterface.OnClickListener okListener = new PagamentoSucessoOkListener(this);

                dialogo = new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.mb_atencao)
                        .setMessage(mensagem)
                        .setCancelable(false)
                        .setPositiveButton(R.string.mb_ok, okListener)
                        .show();

                AnalyticsUtil.registrarEvento(this, AnalyticsUtil.criarEventoResultadoConsulta(this, R.string.mb_fb_cat_estacionamento, true, ticket.numero));
                AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_sucesso_ao_consultar_ticket), null, "" + ticket.numero, null, null, String.valueOf(ticket.getTempoPermanencia()));

            } else {
                preencherTicket();
                mostrarErro(this, getString(R.string.mb_erro_conexao_pagar_ticket_consultado));
            }

            // Tracking for the coupon query is sent in both of the branches above.
            EventoTrackingTask tracking = new EventoTrackingTask(this, request, "consulta_ticket", MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), ticket.numero);
            tracking.executar();

        } else {
            // Any other request is treated as a payment. Its result is cast to a receipt and given
            // the document number from the form.
            reciboPagamento = (ReciboPagamento) request.resultado;
            reciboPagamento.documento = campoDocumento.getText().toString();

            if (request instanceof PagamentoLinkcRequest) {
                // The card is stored only when the save box is checked and the receipt returned a
                // non-empty encrypted card. The masked number keeps just the last digits: for last
                // digits 1234 it stores "XXXX-XXXX-XXXX-1234".
                if (checkSalvarCartao.isChecked() && !reciboPagamento.cartaoCriptografado.equalsIgnoreCase("")) {
                    String codigoCliente = MBFrameworkEstacionamento.getInstance(this).getCodigoCliente();
                    SharedPreferences.Editor cartaoDados = getSharedPreferences("CARTAOLINKC" + codigoCliente, MODE_PRIVATE).edit();

                    cartaoDados.putString("CARTAOCRIPTOGRAFADO", reciboPagamento.cartaoCriptografado);
                    cartaoDados.putString("CARTAOMASCARADO", "XXXX-XXXX-XXXX-" + CardUtils.getUltimosDigitos(campoNumeroCartao.getText().toString()));
                    cartaoDados.putString("BANDEIRACARTAO", getSelectedCardBrand());
                    cartaoDados.putString("PORTADORCARTAO", campoNomeTitular.getText().toString().trim());

                    // commit writes synchronously, so the stored card is in place before the
                    // activity finishes below. The keys match the ones carregarDadosCartao reads.
                    cartaoDados.commit();

                    AnalyticsUtil.registrarEvento(this, new EventoBuilder(R.string.mb_fb_cat_estacionamento, this, "salvar_item")
                            .comTipoItem(R.string.mb_fb_item_tipo_cartao_de_credito)
                            .comSucesso(true));
                    AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_cartao_gravado), "" + ticket.numero);

                    if (MBFrameworkEstacionamento.getInstance(this).getLinkcListener() != null) {
                        MBFrameworkEstacionamento.getInstance(this).getLinkcListener().cartaoLinkcGravadoComBandeira(getSelectedCardBrand(), CardUtils.getUltimosDigitos(campoNumeroCartao.getText().toString()));
                    }
                }
            }

            if (MBFrameworkEstacionamento.getInstance(this).getLinkcListener() != null) {
                MBFrameworkEstacionamentoLinkcListener listener = MBFrameworkEstacionamento.getInstance(this).getLinkcListener();
                // Converts the receipt value to cents with rounding, so float error does not cut a
                // cent. Example: "12.35" times 100 is about 1235 in float, which Math.round turns
                // into 1235.
                int valorCentavos = Math.round(Float.parseFloat(reciboPagamento.valor) * 100);
                listener.sucessoAoRealizarPagamentoLinkcDoTicket(reciboPagamento.idTransacao, reciboPagamento.dataPagamento, reciboPagamento.bandeira, reciboPagamento.codigoAutorizacao, valorCentavos, reciboPagamento.nomeEstacionamento, ticket.codigoGaragem, ticket.getTempoPermanencia());
            }

            AnalyticsUtil.registrarEvento(this, AnalyticsUtil.criarEventoTicket(this, R.string.mb_fb_cat_estacionamento, true, ticket.numero));
            AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_pagamento_realizado_com_sucesso), null, "" + ticket.numero, null, null, String.valueOf(ticket.getTempoPermanencia()));

            // The result is recorded as a success, the receipt screen is opened, and this activity
            // is finished so back navigation does not return to a paid ticket.
            registrarResultado(request, false, null, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
            Intent showReceipt = new Intent(getApplicationContext(), ReciboLinkcActivity.class);
            showReceipt.putExtra("recibo_linkc", reciboPagamento);
            showReceipt.putExtra("pagamento_linkc", true);
            startActivity(showReceipt);
            finish();
        }
    }

    @Override
    public final void onConsultaErro(ConexaoRequest request) {
        // Same guard as in onConsultaSucesso, for requests that fail after the screen starts closing.
        if (isFinishing()) {
            return;
        }

        // A failed coupon query uses a generic message unless the server error carries a non-empty
        // one. That message is used for analytics, tracking and the dialog shown at the end.
        if (request instanceof ConsultaCupomTask) {

            if (dialogProgresso.isShowing()) {
                dialogProgresso.dismiss();
            }

            String mensagemErro = getString(R.string.mb_erro_conexao_pagar_ticket);

            if (!request.erro.getMensagem().equalsIgnoreCase("")) {
                mensagemErro = request.erro.getMensagem();
            }

            EventoBuilder evento = AnalyticsUtil.criarEventoResultadoConsulta(this, R.string.mb_fb_cat_estacionamento, false, ticket.numero).comMensagemErro(mensagemErro);
            // The "usou_placa" parameter is explicitly put with a null value on this event.
            evento.parametros.putString("usou_placa", null);
            AnalyticsUtil.registrarEvento(this, evento);
            AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_ao_consultar_ticket), mensagemErro, "" + ticket.numero, null, null, String.valueOf(ticket.getTempoPermanencia()));

            if (MBFrameworkEstacionamento.getInstance(this).getLinkcListener() != null) {
                MBFrameworkEstacionamento.getInstance(this).getLinkcListener().erroAoRealizarPagamentoLinkcDoTicket(ticket.numero, request.erro.getMensagem());
            }

            // Failure tracking is sent only when a non-empty tracking id is configured.
            if (MBFrameworkEstacionamento.getInstance(this).getTrackingId() != null && !MBFrameworkEstacionamento.getInstance(this).getTrackingId().isEmpty()) {

                if (!request.erro.getMensagem().equalsIgnoreCase("")) {
                    mensagemErro = request.erro.getMensagem();
                }

                EventoTrackingTask tracking = new EventoTrackingTask(this, request, "consulta_ticket", MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), "" + ticket.numero);
                tracking.falha = true;
                tracking.mensagem = mensagemErro;
                tracking.statusHttp = request.getStatusHttp();
                tracking.executar();
            }
            mostrarErro(this, mensagemErro);

        } else {

            // Payment errors are routed by their code. The first branch shows a promotion dialog
            // and returns. Two branches choose a message to show. One re-queries through its own
            // callback. The default clears the message so the re-query below runs.
            int codigoErroPagamento = request.erro.codigo;
            String mensagemErroPagamento;

            switch (codigoErroPagamento) {
                // Shows a non-cancellable dialog whose OK goes to ErroPromocaoOkListener. It
                // returns before the common tail, so no message is shown there and no re-query is
                // made.
                case -412: {
                    if (dialogProgresso.isShowing()) {
                        dialogProgresso.dismiss();
                    }

                    AnalyticsUtil.registrarEvento(this, AnalyticsUtil.criarEventoTicket(this, R.string.mb_fb_cat_estacionamento, false, ticket.numero));
                    AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_ao_pagar), null, "" + ticket.numero, null, null, null);

                    registrarResultado(request, true, getString(R.string.mb_erro_conexao_pagar_ticket_consultado), MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());

                    String mensagem = getString(R.string.mb_erro_ao_validar_promocao);
                    DialogInterface.OnClickListener okListener = new ErroPromocaoOkListener(this);

                    dialogo = new MaterialAlertDialogBuilder(this)
                            .setTitle(R.string.mb_atencao)
                            .setMessage(mensagem)
                            .setCancelable(false)
                            .setPositiveButton(R.string.mb_ok, okListener)
                            .show();
                    return;
                }
                case -422:
                case -502:
                    if (dialogProgresso.isShowing()) {
                        dialogProgresso.dismiss();
                    }
                    // The server message is shown as is. If it is empty, the common tail
                    // re-queries the ticket instead of showing an error.
                    mensagemErroPagamento = request.erro.getMensagem();
                    AnalyticsUtil.registrarEvento(this, AnalyticsUtil.criarEventoTicket(this, R.string.mb_fb_cat_estacionamento, false, ticket.numero).comMensagemErro(mensagemErroPagamento));
                    AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_ao_validar_pagamento), request.erro.getMensagem(), "" + ticket.numero, null, null, null);

                    registrarResultado(request, true, mensagemErroPagamento, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
                    break;
                case -401:
                case -400:
                    if (dialogProgresso.isShowing()) {
                        dialogProgresso.dismiss();
                    }

                    // These codes always show the generic connection message, so no re-query
                    // follows.
                    mensagemErroPagamento = getString(R.string.mb_erro_conexao_pagar_ticket);
                    AnalyticsUtil.registrarEvento(this, AnalyticsUtil.criarEventoTicket(this, R.string.mb_fb_cat_estacionamento, false, ticket.numero));
                    AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_ao_pagar), null, "" + ticket.numero, null, null, null);

                    registrarResultado(request, true, mensagemErroPagamento, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
                    break;
                case -404: {
                    String erroPagamento = getString(R.string.mb_erro_conexao_pagar_ticket);
                    AnalyticsUtil.registrarEvento(this, AnalyticsUtil.criarEventoTicket(this, R.string.mb_fb_cat_estacionamento, false, ticket.numero));
                    AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_ao_pagar), null, "" + ticket.numero, null, null, null);

                    registrarResultado(request, true, erroPagamento, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());

                    // Consulta o ticket novamente para conferir a situação do pagamento
                    AnalyticsUtil.registrarEvento(this, AnalyticsUtil.criarEventoConsultarTicket(this, ticket.numero, null, R.string.mb_fb_cat_estacionamento));
                    AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_consultar_ticket), null, "" + ticket.numero, null, null, String.valueOf(ticket.getTempoPermanencia()));

                    // This consultation goes to ConsultaTicketCallback rather than this activity,
                    // so its result does not pass through onConsultaSucesso. The progress dialog was not
                    // dismissed in this branch and stays up while it runs.
                    consultaRequest = new ConsultaCupomTask(this, new ConsultaTicketCallback(this), ticket.numero, ticket.getTempoPermanencia(), ticket.placa);
                    consultaRequest.executar();
                    return;
                }
                default:
                    if (dialogProgresso.isShowing()) {
                        dialogProgresso.dismiss();
                    }

                    AnalyticsUtil.registrarEvento(this, AnalyticsUtil.criarEventoTicket(this, R.string.mb_fb_cat_estacionamento, false, ticket.numero));
                    AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_ao_pagar), null, "" + ticket.numero, null, null, null);

                    registrarResultado(request, true, getString(R.string.mb_erro_conexao_pagar_ticket_consultado), MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
                    // The empty message sends the tail into the re-query. A new progress dialog
                    // opens, and the result comes back to onConsultaSucesso in the
                    // ConsultaCupomTask branch.
                    mensagemErroPagamento = "";
                    break;
            }

            // Sem mensagem de erro, o ticket é consultado novamente
            if (mensagemErroPagamento.isEmpty()) {
                AnalyticsUtil.registrarEvento(this, AnalyticsUtil.criarEventoConsultarTicket(this, ticket.numero, null, R.string.mb_fb_cat_estacionamento));
                AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_consultar_ticket), null, "" + ticket.numero, null, null, String.valueOf(ticket.getTempoPermanencia()));

                dialogProgresso = new ProgressDialog(this, R.style.MBAlertDialog);
                dialogProgresso.setMessage(getString(R.string.mb_consultando));
                dialogProgresso.setIndeterminate(true);
                dialogProgresso.setCancelable(false);
                dialogProgresso.show();

                // This re-query is built with the application context and this activity as
                // listener, unlike the callback-based query in the branch above.
                consultaRequest = new ConsultaCupomTask(getApplication(), this, ticket.numero, ticket.getTempoPermanencia(), ticket.placa);
                consultaRequest.executar();
            } else {
                mostrarErro(this, mensagemErroPagamento);
            }
        }
    }

    public void fecharBanner(View v) {
        // Click handler for the banner's close control. The flag keeps the banner hidden on later
        // refills.
        banner.setVisibility(View.GONE);
        fecharBanner = true;
    }

    /**
     * Static so the remove-discount click listener can call it with the activity. It logs the
     * removal, then queries the ticket number alone, with RemoverDescontoCallback receiving the
     * result. The request is stored in consultaRequest, so onDestroy can cancel it.
     */
    public static void removerDesconto(PagarTicketLinkcActivity context) {
        // The promotion id is logged only when a promotion exists. The automatic-plate flag is the
        // inverse of the manual-plate setting.
        AnalyticsUtil.registrarEvento(context, AnalyticsUtil.criarEventoRemoverItem(context, R.string.mb_fb_cat_estacionamento, R.string.mb_fb_cat_desconto_estacionamento).comTicket(context.ticket.numero).comPromocao(context.ticket.promocao != null ? String.valueOf(context.ticket.promocao.getIdPromocao()) : null).comDesconto(null).comPlaca(MBFrameworkEstacionamento.getInstance(context).getPlaca()).comPlacaAutomatica(context.getString(MBFrameworkEstacionamento.getInstance(context).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)));
        AnalyticsHelper.registrarEvento(context, context.getString(R.string.mb_ga_pagar_estacionamento), context.getString(R.string.mb_ga_remover_desconto_estacionamento), null, "" + context.ticket.numero, context.getString(MBFrameworkEstacionamento.getInstance(context).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim), MBFrameworkEstacionamento.getInstance(context).getPlaca(), String.valueOf(context.ticket.getTempoPermanencia()));
        context.consultaRequest = new ConsultaCupomTask(context, new RemoverDescontoCallback(context), context.ticket.numero);
        context.consultaRequest.executar();
    }

    private void abrirListaDescontos(View view) {
        AnalyticsUtil.registrarEvento(this, new EventoBuilder(R.string.mb_fb_cat_estacionamento, this, "ver_lista_de_itens").comTipoItem(R.string.mb_fb_item_tipo_descontos_estacionamento));
        AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_exibir_descontos_estacionamento), null);

        // The current ticket goes to the promotion list, and 108 is the code onActivityResult
        // checks when the chosen ticket comes back.
        Intent listarPromocoesEstacionamento = new Intent(getApplicationContext(), ListarPromocoesEstacionamentoLinkcActivity.class);
        listarPromocoesEstacionamento.putExtra("ticketLinkc", ticket);
        startActivityForResult(listarPromocoesEstacionamento, 108);
    }

    public final void carregarDadosCartao() {
        String codigoCliente = MBFrameworkEstacionamento.getInstance(this).getCodigoCliente();
        // All four values come from the preferences file "CARTAOLINKC" plus the client code, and
        // missing keys read as "". For example, client code 42 reads file "CARTAOLINKC42".
        cartaoCriptografado = getSharedPreferences("CARTAOLINKC" + codigoCliente, MODE_PRIVATE).getString("CARTAOCRIPTOGRAFADO", "");
        // The masked number is read through CardUtils instead of the preferences key directly. It
        // is the same helper pagar and prosseguirPagamento use to decide whether a LinkC card is
        // stored.
        cartaoMascarado = CardUtils.getCartaoLinkc(this, codigoCliente);
        bandeiraCartao = getSharedPreferences("CARTAOLINKC" + codigoCliente, MODE_PRIVATE).getString("BANDEIRACARTAO", "");
        portadorCartao = getSharedPreferences("CARTAOLINKC" + codigoCliente, MODE_PRIVATE).getString("PORTADORCARTAO", "");
    }

    @Override
    public final void onCodigoSegurancaConfirmado(SecurityCodeDialog dialog) {
        // With a LinkC listener, the typed security code travels with the question to the listener.
        // Without one, the saved card is charged directly.
        if (MBFrameworkEstacionamento.getInstance(this).getLinkcListener() != null) {
            // This task differs from the one in pagar by carrying the code typed in the dialog.
            SolicitacaoPagamentoLinkcTask solicitacaoPagamento = new SolicitacaoPagamentoLinkcTask(this);
            solicitacaoPagamento.codigoSeguranca = dialog.codigoSeguranca;
            solicitacaoPagamento.ticket = ticket;
            dialogProgresso = new ProgressDialog(this, R.style.MBAlertDialog);
            dialogProgresso.setMessage(getString(R.string.mb_carregando));
            dialogProgresso.setIndeterminate(true);
            dialogProgresso.setCancelable(false);
            dialogProgresso.show();
            solicitacaoPagamento.executor.execute(new SolicitacaoPagamentoLinkcRunnable(solicitacaoPagamento));
        } else {
            enviarPagamentoComCodigo(dialog.codigoSeguranca);
        }
    }

    @Override
    public final void onDismissed() {
    }

}
