/*
 * Flow runs one way: onCreate reads the ticket from the intent, updateTicketView decides which
 * payment layouts show, and a click handler starts either a direct request or, when the framework
 * has a host WPS listener, a SolicitacaoPagamentoWPSTask. consultTicket swaps the ticket for a
 * bare one before re-consulting. It stashes the previous ticket, promotion and coupon in fields so
 * an error can roll them back. The applied coupon lives in the MBFrameworkEstacionamento
 * singleton, not here, and is cleared after a paid ticket or a confirmed Pix screen. A saved card
 * persists in SharedPreferences keyed by the client code and is reloaded on each refresh.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.ralratro.mbframeworkestacionamento.componente.ControleValorAPagarView;
import br.com.ralratro.mbframeworkestacionamento.conexao.CardPaymentWPSRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.ExemptionPaymentRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConsultaListener;
import br.com.ralratro.mbframeworkestacionamento.conexao.EventoTrackingTask;
import br.com.ralratro.mbframeworkestacionamento.conexao.ExtratoWPSTask;
import br.com.ralratro.mbframeworkestacionamento.conexao.PixChargeRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.SavedCardPaymentRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.TicketConsultRequest;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;
import br.com.ralratro.mbframeworkestacionamento.modelo.PaymentMethodRepository;
import br.com.ralratro.mbframeworkestacionamento.modelo.PaymentReceipt;
import br.com.ralratro.mbframeworkestacionamento.modelo.PixTransaction;
import br.com.ralratro.mbframeworkestacionamento.modelo.PromocaoEstacionamentoWPS;
import br.com.ralratro.mbframeworkestacionamento.modelo.TicketWPS;
import br.com.ralratro.mbframeworkestacionamento.util.AnalyticsHelper;
import br.com.ralratro.mbframeworkestacionamento.util.AnalyticsUtil;
import br.com.ralratro.mbframeworkestacionamento.util.CardUtils;
import br.com.ralratro.mbframeworkestacionamento.util.DateFormatUtils;
import br.com.ralratro.mbframeworkestacionamento.util.EventoBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.NetworkUtils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Screen that pays a parking ticket by card or Pix, applies promotions and coupons, and
 * re-consults the ticket when a discount changes. Network results arrive in onConsultaSucesso and
 * onConsultaErro.
 */
public class PagarTicketWPSActivity extends BaseTicketActivity implements ConsultaListener, ApiRequest {

    public static final int DEFAULT_CODE = 0;

    /**
     * Dismissed in onDestroy if it is still showing, so an open dialog does not outlive the
     * activity window.
     */
    public AlertDialog alertDialog;

    /**
     * Each request is kept in a field so onDestroy can cancel whichever one is still pending. A
     * new send replaces the previous reference. The consults started after a Pix screen or a
     * failed card payment are held only in local variables.
     */
    public CardPaymentWPSRequest paymentRequest;
    public TicketConsultRequest ticketConsultRequest;
    public SavedCardPaymentRequest savedCardPaymentRequest;
    public PixChargeRequest pixChargeRequest;

    /**
     * Looked up again on every updateDiscountBanner call. fecharBanner therefore relies on a
     * refresh having bound it first.
     */
    public RelativeLayout discountBanner;

    public TextView plateText;
    public View plateInfoView;
    public LinearLayout cardButtonsLayout;

    /**
     * Custom view that shows amounts, the applied discount or coupon, the discount error and the
     * minimum-payment exemption. onConsultaErro reads its layoutDescontoAplicado visibility to
     * choose which error text to show.
     */
    public ControleValorAPagarView valueToPayView;
    public TextView pixErrorText;
    public LinearLayout pixErrorLayout;

    /**
     * True when a discount could not be applied. It is read from the intent, set on consult error
     * -1003, and set when a consult returns promotion id 0 while a coupon is applied. It is
     * cleared by a returned promotion, by adicionarCupom and by removerCupom. While it is true,
     * consultTicket sends no promotion and the minimum-payment exemption is not offered.
     */
    public boolean discountError;
    public String discountErrorMessage;
    /**
     * Set only by fecharBanner and never reset in this class, so once closed, the banner stays
     * hidden for the rest of this activity's life.
     */
    public boolean bannerDismissed;

    /**
     * Stash filled by consultTicket. A consult success drops it, and a consult error other than
     * -1003 puts it back. savedTicket is written only while null, so across chained consults it
     * keeps the ticket shown before the first one.
     */
    public PromocaoEstacionamentoWPS savedPromotion;
    public MBCupomEstacionamentoWPS savedCoupon;
    public TicketWPS savedTicket;
    /**
     * Transaction code of the last card or saved-card request. It is reset to empty at the start
     * of every error callback and passed to the listener after a successful payment.
     */
    public String codigoTransacao;
    public EditText pixDocumentField;
    public LinearLayout pixFormLayout;
    public LinearLayout cardFormLayout;
    /**
     * Brand stored with the saved card. loadSavedCard reads it from preferences on each refresh,
     * and it goes to SecurityCodeDialog and SavedCardPaymentRequest.
     */
    public String cardBrand;
    public ImageView poweredByImage;
    /**
     * The ticket being paid. Between consultTicket and the consult's answer it is a freshly built
     * TicketWPS holding only the code and possibly a promotion, so amounts, plate and dates read
     * in that window are the new object's defaults.
     */
    public TicketWPS ticket;

    @Override
    public final int getLayoutId() {
        return R.layout.mb_pagar_ticket_estacionamento_wps;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ticket parcelable comes under "ticket", and the discount error flag and message are
        // forwarded by the screen that opened this one. Without a ticket the method returns before
        // any view is bound, so updateTicketView never runs.
        if (getIntent() != null) {
            ticket = getIntent().getExtras().getParcelable("ticket");
            discountError = getIntent().getBooleanExtra("erroAoAplicarDesconto", false);
            discountErrorMessage = getIntent().getStringExtra("mensagemErroAoAplicarDesconto");

            if (ticket == null) {
                return;
            }

            cardButtonsLayout = findViewById(R.id.pagamento_wraper_botoes_formulario);
            poweredByImage = findViewById(R.id.poweredbyView);

            // The framework configuration can remove the powered-by image from the layout
            // entirely.
            if(MBFrameworkEstacionamento.getInstance(this).deveEsconderPoweredBy()) {
                poweredByImage.setVisibility(View.GONE);
            }

            // Starts empty; loadSavedCard overwrites it from preferences on every refresh.
            cardBrand = "";
            plateText = findViewById(R.id.placa_consultada);
            plateInfoView = findViewById(R.id.info_placa_consultada);
            cardFormLayout = findViewById(R.id.pagamento_formulario);
            pixErrorText = findViewById(R.id.pagamento_texto_erros_pix);
            pixErrorLayout = findViewById(R.id.pagamento_layout_erros_pix);
            pixDocumentField = findViewById(R.id.pagamento_documento_pix);
            pixFormLayout = findViewById(R.id.pagamento_formulario_pix);
            valueToPayView = findViewById(R.id.valor_a_pagar_view);

            // A discount failure reported by the previous screen is shown before the first fill.
            // updateTicketView later passes the same flag to preencher, so both agree.
            if (discountError) {
                valueToPayView.exibirErroDesconto(discountErrorMessage, new MensagemErroDescontoCallback(this, discountErrorMessage));
            }

            // The add-coupon button follows the framework flag. removerCupom repeats this same
            // check after a removal.
            if (MBFrameworkEstacionamento.getInstance(this).isAdicaoCupomAtivado()) {
                valueToPayView.botaoAdicionarCupom.setVisibility(View.VISIBLE);
            } else {
                valueToPayView.botaoAdicionarCupom.setVisibility(View.GONE);
            }

            inicializarFormulario();

            // Needs every view field above bound. It reads the ticket's amounts to decide which
            // payment layouts stay visible.
            updateTicketView();
        }

    }

    @Override
    public final void onCartaoApagado() {
        // The whole preferences file named "CARTAOWPS" plus the client code is cleared. That drops
        // the encrypted card, masked card and brand written after a card payment. commit writes
        // synchronously, so a loadSavedCard right after sees empty values and the saved-card
        // layout is not restored.
        String codigoCliente = MBFrameworkEstacionamento.getInstance(this).getCodigoCliente();
        SharedPreferences sharedPreferences = getSharedPreferences("CARTAOWPS" + codigoCliente, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();

        // Switches back to manual card entry and shows the save checkbox again. The ticket's own
        // card fields keep their values until the next loadSavedCard.
        layoutCartaoSalvo.setVisibility(View.GONE);
        layoutCadastroCartao.setVisibility(View.VISIBLE);
        checkSalvarCartao.setVisibility(View.VISIBLE);

        AnalyticsUtil.registrarEvento(this, AnalyticsUtil.criarEventoRemoverItem(this, R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_cartao_de_credito));
        AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_cartao_credito_estacionamento_apagado), "" + ticket.codigo);
    }

    @Override
    public final String getTicketId() {
        // Null when no ticket was delivered. The listener calls in updateDiscountBanner and
        // updateTicketView pass it through unchanged.
        if (ticket != null) {
            return ticket.codigo;
        }
        return null;
    }

    @Override
    public final boolean canPayWithCard() {
        // With no ticket, card payment is allowed by default; otherwise the ticket's
        // permitePagamentoCartao flag decides. updateTicketView uses the answer to show or hide
        // the card data when an amount is due.
        if (ticket != null) {
            return ticket.permitePagamentoCartao;
        }
        return true;
    }

    public final void loadSavedCard() {
        String codigoCliente = MBFrameworkEstacionamento.getInstance(this).getCodigoCliente();
        // Missing keys default to "". Callers test for "" on both the encrypted and the masked
        // card to decide whether a saved card exists. The keys are written in onConsultaSucesso after
        // a card payment.
        ticket.cartaoCriptografado = getSharedPreferences("CARTAOWPS" + codigoCliente, Context.MODE_PRIVATE).getString("CARTAOCRIPTOGRAFADO", "");
        // The masked number comes through CardUtils.getCartaoWps for the same client, and the
        // brand from the same preferences file. The method writes into ticket, so it must run only
        // after a ticket is set.
        ticket.cartaoMascarado = CardUtils.getCartaoWps(this, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
        cardBrand = getSharedPreferences("CARTAOWPS" + MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), Context.MODE_PRIVATE).getString("BANDEIRACARTAO", "");
    }

    @Override
    public final String[] getCardBrands() {
        // Brands come from the string array resource mb_bandeiras_cartao.
        return getResources().getStringArray(R.array.mb_bandeiras_cartao);
    }

    public void fecharBanner(View view) {
        // Bound to the banner's close control. The flag keeps later updateDiscountBanner calls
        // from showing it again.
        discountBanner.setVisibility(View.GONE);
        bannerDismissed = true;
    }

    public final void updateTicketView() {

        // Layouts are first set from the configured payment methods. The checks below override
        // them for a zero amount, the minimum-payment exemption and the tariff-change promotion,
        // so this call must stay first.
        updatePaymentMethods();

        textoNumeroTicket.setText(ticket.codigo);

        // The entry date is optional; when it is null, the previous text stays in the field.
        if (ticket.dataEntrada != null) {
            String timeString = DateFormatUtils.formatar(ticket.dataEntrada);
            textoDataEntrada.setText(timeString);
        }

        // Recomputed on each refresh because its visibility depends on the coupon, the promotion
        // and the amount due.
        updateDiscountBanner();

        // The framework's applied coupon and the discount error flag are passed so the view can
        // show the discount line or the error.
        valueToPayView.preencher(ticket, MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado(), discountError);

        // Nothing left to pay, so the card data, Pix form and "or" divider are hidden. The action
        // buttons stay only when a discount brought the amount down, so the zero payment can still
        // be confirmed.
        if (ticket.getValorAPagar() <= 0) {
            layoutDadosCartao.setVisibility(View.GONE);
            pixFormLayout.setVisibility(View.GONE);
            findViewById(R.id.layout_ou).setVisibility(View.GONE);
            // The two-place decimal shift does not change whether the difference is zero. Example:
            // total 1500 and due 0 give 1500, shown as 15.00, which is non-zero, so the buttons
            // show. Total 0 and due 0 give 0, so they are hidden.
            if (new BigDecimal(ticket.getValorTotal() - ticket.getValorAPagar()).movePointLeft(2).compareTo(BigDecimal.ZERO) != 0) {
                cardButtonsLayout.setVisibility(View.VISIBLE);
            } else {
                cardButtonsLayout.setVisibility(View.GONE);
            }
        } else {
            // Second pass over the payment methods when an amount is due. It re-applies their
            // layouts before the card data visibility is set from canPayWithCard.
            updatePaymentMethods();
            // The card data hidden above or by the exemption on an earlier refresh comes back once
            // something is due again (a discount removed).
            layoutDadosCartao.setVisibility(canPayWithCard() ? View.VISIBLE : View.GONE);
        }

        // The plate row appears only when the ticket carries a non-empty plate; otherwise it is
        // hidden.
        if (ticket.placa != null && !ticket.placa.isEmpty()) {
            plateInfoView.setVisibility(View.VISIBLE);
            // With no plate held by the framework, the mb_placa_associada text is used; when a
            // plate is held, the mb_consulta_placa text is used. Both format the ticket's plate.
            if (MBFrameworkEstacionamento.getInstance(this).getPlaca() == null)
                plateText.setText(getString(R.string.mb_placa_associada, ticket.placa));
            else
                plateText.setText(getString(R.string.mb_consulta_placa, ticket.placa));
        } else
            plateInfoView.setVisibility(View.GONE);

        // Same test as isBelowMinimumPayment. Example: minimum 500, due 300, coupon applied and no
        // discount error. The exemption notice replaces the Pix form, divider and card data, and
        // the buttons stay so sendPayment sends the exemption. A due of 0 or 500, or no coupon and
        // no promotion, skips this.
        if (!discountError) {
            if (MBFrameworkEstacionamento.getInstance(this).getValorMinimoPagamentoComPromoWPS() > 0 && ticket.getValorAPagar() > 0 && ticket.getValorAPagar() < MBFrameworkEstacionamento.getInstance(this).getValorMinimoPagamentoComPromoWPS() && (MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null || ticket.promocao != null)) {
                valueToPayView.exibirIsencaoValorMinimo(MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado(), ticket);
                pixFormLayout.setVisibility(View.GONE);
                findViewById(R.id.layout_ou).setVisibility(View.GONE);
                layoutDadosCartao.setVisibility(View.GONE);
                cardButtonsLayout.setVisibility(View.VISIBLE);
            }
        }

        // Tariff-change promotion with nothing left to pay: the host listener is asked whether
        // this exemption under the new table may be paid. It gets the ticket id, garage, promotion
        // id, coupon id and plate.
        if (ticket.promocao != null && ticket.promocao.getTipoDesconto().equals("MUDANCA_TARIFA")) {
            if (MBFrameworkEstacionamento.getInstance(this).getWPSListener() != null && ticket.getValorAPagar() == 0) {
                boolean podePagar = MBFrameworkEstacionamento.getInstance(this).getWPSListener().deveRealizarPagamentoComIsencaoNaNovaTabela(
                        getTicketId(),
                        MBFrameworkEstacionamento.getInstance(this).getMBGaragemWPS().getGaragemId(),
                        ticket.promocao != null ? ticket.promocao.getIdPromocao() : 0,
                        MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null,
                        MBFrameworkEstacionamento.getInstance(this).getPlaca());
                // Only a true answer shows the buttons; false leaves whatever the earlier steps
                // set.
                if (podePagar) {
                    cardButtonsLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        // Reloaded on each refresh because consultTicket replaces the ticket with a new object
        // that has no card fields. The saved-card layout shows only when both the encrypted and
        // masked card are non-empty; otherwise the layouts are left untouched.
        loadSavedCard();
        if (!ticket.cartaoCriptografado.equalsIgnoreCase("") && !ticket.cartaoMascarado.equalsIgnoreCase("")) {
            layoutCartaoSalvo.setVisibility(View.VISIBLE);
            layoutCadastroCartao.setVisibility(View.GONE);
            checkSalvarCartao.setVisibility(View.GONE);

            textoCartaoMascarado.setText(ticket.cartaoMascarado);
        }
    }

    public final void updatePaymentMethods() {
        ArrayList<MBMeioPagamento> paymentsMethodsArray;
        // An empty repository list leaves every layout as it was. Otherwise all payment layouts
        // are hidden first, and then each listed method turns its own ones back on.
        if (!PaymentMethodRepository.obterMeiosPagamento(this).isEmpty()) {

            paymentsMethodsArray = PaymentMethodRepository.obterMeiosPagamento(this);

            cardButtonsLayout.setVisibility(View.GONE);
            cardFormLayout.setVisibility(View.GONE);
            pixFormLayout.setVisibility(View.GONE);
            findViewById(R.id.layout_ou).setVisibility(View.GONE);

            for (MBMeioPagamento metodoPagamento : paymentsMethodsArray) {

                // A card entry shows both the card form and the action buttons.
                if (metodoPagamento.getTipo().equals(MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao)) {
                    cardFormLayout.setVisibility(View.VISIBLE);
                    cardButtonsLayout.setVisibility(View.VISIBLE);
                }

                // A Pix entry shows the Pix form and moves focus to its document field.
                if (metodoPagamento.getTipo().equals(MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix)) {
                    pixFormLayout.setVisibility(View.VISIBLE);
                    pixDocumentField.requestFocus();
                }
            }

            // The "or" divider depends only on the list holding exactly two entries, not on which
            // types they are.
            if (paymentsMethodsArray.size() == 2) {
                findViewById(R.id.layout_ou).setVisibility(View.VISIBLE);
            }
        }

    }

    public final boolean isBelowMinimumPayment() {
        // True when the amount due is above zero but below a configured minimum that is itself
        // above zero, a coupon or promotion is present, and no discount error is pending. Example:
        // minimum 500, due 300, promotion present gives true; due 0 gives false. Used to tag the
        // isento_valor_pequeno analytics parameter.
        return !discountError &&
                MBFrameworkEstacionamento.getInstance(this).getValorMinimoPagamentoComPromoWPS() > 0 &&
                ticket.getValorAPagar() > 0 &&
                ticket.getValorAPagar() < MBFrameworkEstacionamento.getInstance(this).getValorMinimoPagamentoComPromoWPS() &&
                (MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null ||
                        ticket.promocao != null);
    }

    /**
     * Clique que envia o usuario para a ListarPromocoesEstacionamentoWPSActivity
     */
    private void openDiscounts(View view) {
        AnalyticsUtil.registrarEvento(this, new EventoBuilder(R.string.mb_fb_cat_estacionamento, this, "ver_lista_de_itens").comTipoItem(R.string.mb_fb_item_tipo_descontos_estacionamento));
        AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_exibir_descontos_estacionamento), null);

        // The current ticket goes to the promotions list. A RESULT_OK under code 108 returns the
        // ticket with the chosen promotion, handled in onActivityResult.
        Intent intent = new Intent(getApplicationContext(), ListarPromocoesEstacionamentoWPSActivity.class);
        intent.putExtra("ticket", ticket);
        startActivityForResult(intent, 108);
    }

    public final void updateDiscountBanner() {
        // The banner view is found and its click bound to openDiscounts on every call.
        // fecharBanner uses the field set here.
        discountBanner = findViewById(R.id.banner_descontos_estacionamento_include);
        discountBanner.setOnClickListener(this::openDiscounts);
        // A host listener may supply the banner text; an empty answer keeps the layout's own
        // description.
        if (MBFrameworkEstacionamento.getInstance(this).getWPSListener() != null) {
            String textoBanner = MBFrameworkEstacionamento.getInstance(this).getWPSListener().textoBannerPromocoesDisponiveis(
                    getTicketId(),
                    MBFrameworkEstacionamento.getInstance(this).getMBGaragemWPS().getGaragemId(),
                    MBFrameworkEstacionamento.getInstance(this).getPlaca());
            if (!textoBanner.isEmpty())
                ((TextView) findViewById(R.id.descricao_promo_estacionamento)).setText(textoBanner);
        }

        // Shown only when not closed by the user, no coupon is applied, the ticket has promotions
        // and something is due. With no promotion, or promotion id 0, it shows. With a real
        // promotion it shows if the discount error is set, or if valorComPromocao equals valor and
        // the type is not MUDANCA_TARIFA, since && binds before ||.
        if (!bannerDismissed && MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() == null && ticket.possuiPromocoes && ticket.getValorAPagar() > 0) {
            if (ticket.promocao == null || ticket.promocao.getIdPromocao() == 0) {
                discountBanner.setVisibility(View.VISIBLE);
            } else if (ticket.promocao != null && ticket.promocao.getIdPromocao() > 0 && (ticket.valorComPromocao == ticket.valor && !ticket.promocao.getTipoDesconto().equals("MUDANCA_TARIFA") || discountError))
                discountBanner.setVisibility(View.VISIBLE);
            else
                discountBanner.setVisibility(View.GONE);
        } else
            discountBanner.setVisibility(View.GONE);
    }

    public final void sendPayment() {
        // In the minimum-payment exemption case, no card data is read. An ExemptionPaymentRequest is
        // sent instead of a CardPaymentWPSRequest, and its result comes back through onConsultaSucesso
        // or onConsultaErro.
        if (!discountError &&
                MBFrameworkEstacionamento.getInstance(this).getValorMinimoPagamentoComPromoWPS() > 0 && ticket.getValorAPagar() > 0 &&
                ticket.getValorAPagar() < MBFrameworkEstacionamento.getInstance(this).getValorMinimoPagamentoComPromoWPS() &&
                (MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null ||
                        ticket.promocao != null)) {

            dialogProgresso = new ProgressDialog(this, R.style.MBAlertDialog);
            dialogProgresso.setMessage(getString(R.string.mb_enviando));
            dialogProgresso.setIndeterminate(true);
            dialogProgresso.setCancelable(false);
            dialogProgresso.show();

            layoutErros.setVisibility(View.GONE);

            ExemptionPaymentRequest exemptionPaymentRequest = new ExemptionPaymentRequest(PagarTicketWPSActivity.this, PagarTicketWPSActivity.this, ticket, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
            exemptionPaymentRequest.executar();
        } else {
            // Card branch. The saved card is reloaded first, and the progress dialog cannot be
            // cancelled, so it stays until a callback dismisses it.
            loadSavedCard();

            dialogProgresso = new ProgressDialog(this, R.style.MBAlertDialog);
            dialogProgresso.setMessage(getString(R.string.mb_enviando));
            dialogProgresso.setIndeterminate(true);
            dialogProgresso.setCancelable(false);
            dialogProgresso.show();

            layoutErros.setVisibility(View.GONE);
            // An empty security code field is sent as "0".
            String securityCode = campoCodigoSeguranca.getText().toString();
            if (campoCodigoSeguranca.length() == 0)
                securityCode = "0";
            // The typed "MM/yyyy" expiry is re-emitted as "MMyyyy", so "07/2030" becomes "072030".
            // Text that does not parse becomes an empty string. SimpleDateFormat is lenient by
            // default, so "13/2030" parses as January 2031 and becomes "012031".
            String expirationDate = campoDataValidade.getText().toString();
            String expirationDateResult;
            try {
                Date date = new SimpleDateFormat("MM/yyyy").parse(expirationDate);
                expirationDateResult = new SimpleDateFormat("MMyyyy").format(date);
            } catch (ParseException e) {
                e.printStackTrace();
                expirationDateResult = "";
            }

            // The save flag goes as 1 when the checkbox is ticked, else 0. The card is stored
            // locally only after success, in onConsultaSucesso.
            int cardSave = 0;
            if (checkSalvarCartao.isChecked()) {
                cardSave = 1;
            }

            String cardHolderName = campoNomeTitular.getText().toString().trim();

            // Assigned to the field so onDestroy can cancel it; the cardholder name is trimmed.
            paymentRequest = new CardPaymentWPSRequest(PagarTicketWPSActivity.this, PagarTicketWPSActivity.this, ticket, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), cardHolderName);

            // Typed card data is attached only when the card data layout is visible, and the brand
            // is lower-cased. With the layout hidden, only an empty brand is set and the other
            // card fields are not filled.
            if (layoutDadosCartao.getVisibility() == View.VISIBLE) {

                paymentRequest.numeroCartao = campoNumeroCartao.getText().toString();
                paymentRequest.validade = expirationDateResult;
                paymentRequest.documentoTitular = campoDocumento.getText().toString();
                paymentRequest.codigoSeguranca = securityCode;
                paymentRequest.salvarCartao = cardSave;
                paymentRequest.bandeira = getSelectedCardBrand().toLowerCase();
            } else {
                paymentRequest.bandeira = "";
            }

            paymentRequest.executar();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes: 108 is the promotions list opened by openDiscounts, 109 returns an
        // applied coupon, and 110 is the Pix screen started in onConsultaSucesso.
        switch (requestCode) {
            // The promotions list returned the updated ticket. It replaces the current one
            // outright, the discount error is cleared and the form is refreshed, with no new
            // consult.
            case 108:
                if (resultCode == RESULT_OK) {
                    // Promoção aplicada no ticket
                    discountError = false;
                    ticket = data.getParcelableExtra("ticket");
                    updateTicketView();
                }
                break;

            case 109:
                if (resultCode == RESULT_OK) {
                    //Cupom aplicado ao ticket
                    MBCupomEstacionamentoWPS cupom = data.getParcelableExtra("cupom");

                    // The chosen coupon becomes the framework-wide applied coupon.
                    // consultTicket(false) then sends the coupon's promotion, if it has one, with
                    // the ticket.
                    MBFrameworkEstacionamento.getInstance(this).setCupomEstacionamentoWPSAplicado(cupom);
                    consultTicket(false);
                }
                break;

            case 110:
                if (resultCode == RESULT_OK) {
                    // The Pix screen confirmed: the framework's applied coupon is cleared and this
                    // screen closes.
                    MBFrameworkEstacionamento.getInstance(this).setCupomEstacionamentoWPSAplicado(null);
                    finish();
                } else {
                    // Any other result that carries data triggers a new consult.
                    // ConsultaAposPagamentoCallback receives the receipt, the Pix transaction and
                    // the paid message; a result with no data does nothing.
                    if (data != null) {
                        PaymentReceipt paymentReceipt = data.getParcelableExtra("recibo");
                        PixTransaction transacaoPix = data.getParcelableExtra("transacao_pix");

                        //Solicita a consulta do ticket
                        String mensagemComEstacionamentoPago = getString(R.string.mb_ticket_pago_com_sucesso);
                        MBMeioPagamento.MBTipoPagamento tipoPagamento = MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix;

                        dialogProgresso = new ProgressDialog(PagarTicketWPSActivity.this, R.style.MBAlertDialog);
                        dialogProgresso.setMessage(getString(R.string.mb_consultando));
                        dialogProgresso.setIndeterminate(true);
                        dialogProgresso.setCancelable(false);
                        dialogProgresso.show();

                        TicketConsultRequest ticketConsultRequest = new TicketConsultRequest(
                                PagarTicketWPSActivity.this,
                                new ConsultaAposPagamentoCallback(
                                        PagarTicketWPSActivity.this,
                                        mensagemComEstacionamentoPago,
                                        tipoPagamento,
                                        transacaoPix,
                                        paymentReceipt,
                                        null),
                                ticket,
                                MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
                        ticketConsultRequest.executar();
                    }

                }
                break;
            default:
                break;
        }
    }

    /**
     * Pending requests kept in fields are cancelled and released before the activity goes away.
     */
    @Override
    public final void onDestroy() {

        if (paymentRequest != null) {
            paymentRequest.cancelar();
            paymentRequest = null;
        }

        if (ticketConsultRequest != null) {
            ticketConsultRequest.cancelar();
            ticketConsultRequest = null;
        }

        if (savedCardPaymentRequest != null) {
            savedCardPaymentRequest.cancelar();
            savedCardPaymentRequest = null;
        }

        if (pixChargeRequest != null) {
            pixChargeRequest.cancelar();
            pixChargeRequest = null;
        }

        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed first.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public final void onCodigoSegurancaConfirmado(SecurityCodeDialog dialog) {
        // With a host listener, the payment goes to SolicitacaoPagamentoWPSTask on its own
        // executor, with the typed security code, the applied coupon and the card type. Without
        // one, the dialog's code is passed to sendPaymentWithToken as its token argument.
        if (MBFrameworkEstacionamento.getInstance(this).getWPSListener() != null) {
            SolicitacaoPagamentoWPSTask solicitacaoPagamento = new SolicitacaoPagamentoWPSTask(this);
            solicitacaoPagamento.codigoSeguranca = dialog.codigoSeguranca;
            solicitacaoPagamento.cupom = MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado();
            solicitacaoPagamento.tipoPagamento = MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao;

            dialogProgresso = new ProgressDialog(this, R.style.MBAlertDialog);
            dialogProgresso.setMessage(getString(R.string.mb_carregando));
            dialogProgresso.setIndeterminate(true);
            dialogProgresso.setCancelable(false);
            dialogProgresso.show();

            solicitacaoPagamento.executor.execute(new SolicitacaoPagamentoWPSRunnable(solicitacaoPagamento));
        } else {
            sendPaymentWithToken(dialog.codigoSeguranca);
        }
    }

    @Override
    public final void onDismissed() {

    }

    public void pagar(View view) {

        // Hides the soft keyboard using the clicked view's window token.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // Reloaded so the checks below see the current saved-card preferences.
        loadSavedCard();

        // mensagemErro is emptied so the text shown on failure holds only what the checks below
        // add.
        layoutErros.setVisibility(View.GONE);
        mensagemErro = "";

        // Runs only when something is due. The && binds first, so card fields are checked only
        // with no saved encrypted card, while the security code field is always checked. Example:
        // a saved card and a valid code pass; no saved card and an invalid number fail. On failure
        // the scroll view jumps to the top.
        if (ticket.getValorAPagar() > 0 && (ticket.cartaoCriptografado.equalsIgnoreCase("") && camposCartaoInvalidos() || campoPossuiErro(campoCodigoSeguranca))) {
            layoutErros.setVisibility(View.VISIBLE);
            textoErroCartao.setText(mensagemErro);
            findViewById(R.id.scrollView).scrollTo(0, 0);
            findViewById(R.id.scrollView).clearFocus();
            mostrarErro(this, getString(R.string.mb_campos_cartao_vazios));
            return;
        }

        // The analytics event records ticket, promotion, coupon, plate and whether the plate came
        // automatically.
        AnalyticsUtil.registrarEvento(this, new EventoBuilder(R.string.mb_fb_cat_estacionamento, this, "pagar_estacionamento_iniciado").comTicket(ticket.codigo).comPromocao(ticket.promocao != null ? String.valueOf(ticket.promocao.getIdPromocao()) : null).comCupom(MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null).comPlacaAutomatica(getString(MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim))
                .comPlaca(MBFrameworkEstacionamento.getInstance(this).getPlaca()));
        AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_pagar), null, "" + ticket.codigo, getString(MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim), MBFrameworkEstacionamento.getInstance(this).getPlaca(), ticket.promocao != null ? PromocaoTextBuilder.montarDescricao(ticket.promocao, new StringBuilder("")) : null);

        // A saved card with the card layout visible asks for the security code first. The answer
        // continues in onCodigoSegurancaConfirmado.
        if (!ticket.cartaoCriptografado.equalsIgnoreCase("") && !ticket.cartaoMascarado.equalsIgnoreCase("") && layoutDadosCartao.getVisibility() == View.VISIBLE) {

            SecurityCodeDialog dialog = new SecurityCodeDialog();
            dialog.bandeira = cardBrand;
            dialog.show(getSupportFragmentManager(), "CodigoSegurancaDialogFragment");
        } else {
            // No usable saved card, or the card layout is hidden. With a listener, the payment
            // goes through SolicitacaoPagamentoWPSTask; otherwise sendPayment chooses between the
            // exemption and the card request.
            if (MBFrameworkEstacionamento.getInstance(this).getWPSListener() != null) {
                SolicitacaoPagamentoWPSTask solicitacaoPagamento = new SolicitacaoPagamentoWPSTask(this);
                solicitacaoPagamento.cupom = MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado();
                solicitacaoPagamento.tipoPagamento = MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao;

                dialogProgresso = new ProgressDialog(this, R.style.MBAlertDialog);
                dialogProgresso.setMessage(getString(R.string.mb_carregando));
                dialogProgresso.setIndeterminate(true);
                dialogProgresso.setCancelable(false);
                dialogProgresso.show();

                solicitacaoPagamento.executor.execute(new SolicitacaoPagamentoWPSRunnable(solicitacaoPagamento));
            } else {
                sendPayment();
            }
        }
    }

    /**
     * Builds a SavedCardPaymentRequest from the saved card brand and the given token, along with the
     * security code from the form ("0" if empty). Its result is handled in the payment branch of
     * onConsultaSucesso.
     */
    public final void sendPaymentWithToken(String token) {
        dialogProgresso = new ProgressDialog(this, R.style.MBAlertDialog);
        dialogProgresso.setMessage(getString(R.string.mb_enviando));
        dialogProgresso.setIndeterminate(true);
        dialogProgresso.setCancelable(false);
        dialogProgresso.show();

        layoutErros.setVisibility(View.GONE);
        String securityCode = campoCodigoSeguranca.getText().toString();
        if (campoCodigoSeguranca.length() == 0) {
            securityCode = "0";
        }

        // Held in a field so onDestroy can cancel it. The cardholder name is trimmed, as in
        // sendPayment.
        savedCardPaymentRequest = new SavedCardPaymentRequest(PagarTicketWPSActivity.this, PagarTicketWPSActivity.this, ticket, cardBrand, token, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), securityCode, campoNomeTitular.getText().toString().trim());
        savedCardPaymentRequest.executar();
    }

    public void removerCupom(View view) {

        // The analytics label depends on whether a coupon or a promotion is being removed. The
        // coupon id expressions inside re-check the same condition.
        if (MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null) {
            AnalyticsUtil.registrarEvento(this, AnalyticsUtil.criarEventoRemoverItem(this, R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_cupom_estacionamento).comTicket(ticket.codigo).comPromocao(ticket.promocao != null ? String.valueOf(ticket.promocao.getIdPromocao()) : null).comCupom(MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null).comPlaca(MBFrameworkEstacionamento.getInstance(this).getPlaca()).comPlacaAutomatica(getString(MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)));
            AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_remover_cupom_estacionamento), null, "" + ticket.codigo, getString(MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim), MBFrameworkEstacionamento.getInstance(this).getPlaca(), null);
        } else {
            AnalyticsUtil.registrarEvento(this, AnalyticsUtil.criarEventoRemoverItem(this, R.string.mb_fb_cat_estacionamento, R.string.mb_fb_cat_desconto_estacionamento).comTicket(ticket.codigo).comPromocao(ticket.promocao != null ? String.valueOf(ticket.promocao.getIdPromocao()) : null).comCupom(MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null).comPlaca(MBFrameworkEstacionamento.getInstance(this).getPlaca()).comPlacaAutomatica(getString(MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)));
            AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_remover_desconto_estacionamento), null, "" + ticket.codigo, getString(MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim), MBFrameworkEstacionamento.getInstance(this).getPlaca(), null);
        }

        // The add-coupon button reappears according to the framework flag, as in onCreate.
        if (MBFrameworkEstacionamento.getInstance(this).isAdicaoCupomAtivado()) {
            valueToPayView.botaoAdicionarCupom.setVisibility(View.VISIBLE);
        } else {
            valueToPayView.botaoAdicionarCupom.setVisibility(View.GONE);
        }

        // The discount error and its message are cleared so the refreshed form shows no stale
        // error.
        discountError = false;
        valueToPayView.exibirErroDesconto("", new MensagemErroDescontoCallback(this, ""));

        // true strips the promotion and coupon from the consult. A non-discount failure restores
        // them from the stash in onConsultaErro.
        consultTicket(true);
    }

    /**
     * Replaces the current ticket with a new TicketWPS that carries only the code and, at most, a
     * promotion. Every other field (amounts, plate, dates, saved card) is gone until the consult
     * response arrives. With removerDesconto true, the promotion and applied coupon are stashed
     * in savedPromotion and savedCoupon, and the coupon is cleared so the consult runs without any
     * discount. The ticket shown before the first of these consults is kept in savedTicket. On
     * success the stash is dropped. On a non-discount error it is restored.
     */
    public final void consultTicket(boolean removerDesconto) {

        // The request carries only the code plus the promotion chosen below, so no amount or
        // discount from the current ticket goes with it.
        TicketWPS ticketConsulta = new TicketWPS();
        ticketConsulta.codigo = ticket.codigo;
        // Kept only for the first consult in a chain, so a later failure rolls back to the ticket
        // the user actually saw.
        if (savedTicket == null) {
            savedTicket = ticket;
        }
        if (removerDesconto) {
            savedPromotion = ticket.promocao;
            savedCoupon = MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado();
            ticketConsulta.promocao = null;
            MBFrameworkEstacionamento.getInstance(this).setCupomEstacionamentoWPSAplicado(null);
        } else if (!discountError) {
            if (MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null && MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado().getPromocaoDoCupomSeHouver() != null) {
                ticketConsulta.promocao = MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado().getPromocaoDoCupomSeHouver();
            }
        }
        // From here until the answer arrives, ticket is this bare object.
        ticket = ticketConsulta;

        // Analytics read the bare ticket, so the promotion logged is the one being requested.
        AnalyticsUtil.registrarEvento(this, AnalyticsUtil.criarEventoConsultarTicket(this, ticket.codigo, getString(MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim), R.string.mb_fb_cat_estacionamento).comPromocao(ticket.promocao != null ? String.valueOf(ticket.promocao.getIdPromocao()) : null).comCupom(MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null).comPlaca(MBFrameworkEstacionamento.getInstance(this).getPlaca()));
        AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_consultar_ticket), null, "" + ticket.codigo, getString(MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim), MBFrameworkEstacionamento.getInstance(this).getPlaca(), ticket.promocao != null ? PromocaoTextBuilder.montarDescricao(ticket.promocao, new StringBuilder("")) : null);

        dialogProgresso = new ProgressDialog(PagarTicketWPSActivity.this, R.style.MBAlertDialog);
        dialogProgresso.setMessage(getString(R.string.mb_consultando));
        dialogProgresso.setIndeterminate(true);
        dialogProgresso.setCancelable(false);
        dialogProgresso.show();

        // Stored in the field so onDestroy can cancel it; its answer arrives in onConsultaSucesso
        // or onConsultaErro.
        ticketConsultRequest = new TicketConsultRequest(PagarTicketWPSActivity.this, this, ticket, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
        ticketConsultRequest.executar();
    }

    public void adicionarCupom(View view) {

        // A pending discount error is cleared before the coupon list opens.
        if (discountError) {
            discountError = false;
            valueToPayView.exibirErroDesconto("", new MensagemErroDescontoCallback(this, ""));
        }

        AnalyticsUtil.registrarEvento(this, new EventoBuilder(R.string.mb_fb_cat_estacionamento, this, "ver_lista_de_itens").comTipoItem(R.string.mb_fb_item_tipo_cupons_estacionamento));
        AnalyticsHelper.registrarEvento(PagarTicketWPSActivity.this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_exibir_cupons_estacionamento), "" + ticket.codigo);

        // The coupon list task runs on its own executor. Unlike the payment dialogs, this progress
        // dialog can be cancelled, and cancelling goes to CancelarListagemCuponsListener with the
        // task.
        ListarCuponsEstacionamento listarCuponsEstacionamento = new ListarCuponsEstacionamento(this);
        dialogProgresso = new ProgressDialog(this, R.style.MBAlertDialog);
        dialogProgresso.setMessage(getString(R.string.mb_carregando));
        dialogProgresso.setIndeterminate(true);
        dialogProgresso.setCancelable(true);
        dialogProgresso.setOnCancelListener(new CancelarListagemCuponsListener(this, listarCuponsEstacionamento));
        dialogProgresso.show();

        listarCuponsEstacionamento.executor.execute(new ListarCuponsEstacionamentoRunnable(listarCuponsEstacionamento));
    }

    public void pagarComPix(View view) {

        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        pixErrorLayout.setVisibility(View.GONE);
        mensagemErro = "";

        // The document field is validated only when something is typed, so an empty document
        // passes and is sent empty.
        if (pixDocumentField.length() > 0 && campoPossuiErro(pixDocumentField)) {
            pixErrorLayout.setVisibility(View.VISIBLE);
            pixErrorText.setText(mensagemErro);
            findViewById(R.id.scrollView).scrollTo(0, 0);
            findViewById(R.id.scrollView).clearFocus();
            return;
        }

        MBCupomEstacionamentoWPS cupomAplicado = MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado();

        AnalyticsUtil.registrarEvento(this, new EventoBuilder(R.string.mb_fb_cat_estacionamento, this, "solicitar_pgto_estac_pix_iniciado").comTicket(ticket.codigo).comPromocao(ticket.promocao != null ? String.valueOf(ticket.promocao.getIdPromocao()) : null).comCupom(cupomAplicado != null ? cupomAplicado.getIdCupom() : null).comPlaca(MBFrameworkEstacionamento.getInstance(this).getPlaca()).comPlacaAutomatica(getString(MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)));
        AnalyticsHelper.registrarEvento(PagarTicketWPSActivity.this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_solicitar_pagamento_com_pix), null, "" + ticket.codigo, getString(MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim), MBFrameworkEstacionamento.getInstance(this).getPlaca(), ticket.promocao != null ? PromocaoTextBuilder.montarDescricao(ticket.promocao, new StringBuilder("")) : null);

        // With a host listener, the Pix payment goes through SolicitacaoPagamentoWPSTask with the
        // applied coupon and the Pix type.
        if (MBFrameworkEstacionamento.getInstance(this).getWPSListener() != null) {
            SolicitacaoPagamentoWPSTask solicitacaoPagamento = new SolicitacaoPagamentoWPSTask(this);
            solicitacaoPagamento.cupom = MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado();
            solicitacaoPagamento.tipoPagamento = MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix;

            dialogProgresso = new ProgressDialog(this, R.style.MBAlertDialog);
            dialogProgresso.setMessage(getString(R.string.mb_carregando));
            dialogProgresso.setIndeterminate(true);
            dialogProgresso.setCancelable(false);
            dialogProgresso.show();

            solicitacaoPagamento.executor.execute(new SolicitacaoPagamentoWPSRunnable(solicitacaoPagamento));
        } else {
            // Without a listener a PixChargeRequest is sent with the typed document. Its success
            // opens the Pix screen from onConsultaSucesso.
            dialogProgresso = new ProgressDialog(PagarTicketWPSActivity.this, R.style.MBAlertDialog);
            dialogProgresso.setMessage(getString(R.string.mb_carregando));
            dialogProgresso.setCancelable(false);
            dialogProgresso.show();

            pixChargeRequest = new PixChargeRequest(PagarTicketWPSActivity.this, PagarTicketWPSActivity.this, ticket, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
            pixChargeRequest.documento = pixDocumentField.getText().toString();
            pixChargeRequest.executar();
        }
    }

    /**
     * Results are dispatched by request type. A Pix charge opens the Pix screen, a ticket consult
     * refreshes the form, and any other request is treated as a completed payment whose resultado
     * is a TicketWPS.
     */
    @Override
    public final void onConsultaSucesso(ConexaoRequest response) {

        // A result arriving while the activity finishes is ignored.
        if (isFinishing()) {
            return;
        }

        // Each sender shows dialogProgresso before executing, so it is dismissed here for all
        // three result kinds.
        if (this.dialogProgresso.isShowing()) {
            this.dialogProgresso.dismiss();
        }

        if (response instanceof PixChargeRequest) {
            // The current ticket is attached to the transaction, which carries it into the Pix
            // screen.
            PixTransaction pixTransaction = (PixTransaction) response.resultado;
            pixTransaction.ticket = ticket;

            // The host listener receives the Pix code, expiry, entry date, promotion and coupon
            // ids, coupon title, amount due and time parked. A missing promotion is sent as id 0.
            if (MBFrameworkEstacionamento.getInstance(this).getWPSListener() != null) {

                int idPromocao = 0;
                if (ticket.promocao != null) {
                    idPromocao = ticket.promocao.getIdPromocao();
                }

                String idCupom = null;
                String tituloCupom = null;
                if (MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null) {
                    idCupom = MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado().getIdCupom();
                    tituloCupom = MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado().getTitulo();
                }

                MBFrameworkEstacionamento.getInstance(this).getWPSListener().sucessoAoSolicitarPagamentoPixDoTicket(
                        ticket.codigo, MBFrameworkEstacionamento.getInstance(this).getPlaca(), pixTransaction.idTransacao, pixTransaction.codigoPix, pixTransaction.dataExpiracao, ticket.dataEntrada, idPromocao, idCupom, tituloCupom, ticket.getValorAPagar(), ticket.tempoPermanencia
                );

                MBCupomEstacionamentoWPS cupomAplicado = MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado();
                AnalyticsUtil.registrarEvento(this, new EventoBuilder(R.string.mb_fb_cat_estacionamento, this, "solicitar_pgto_estac_pix_concluido").comTicket(ticket.codigo).comSucesso(true).comPromocao(ticket.promocao != null ? String.valueOf(ticket.promocao.getIdPromocao()) : null).comCupom(cupomAplicado != null ? cupomAplicado.getIdCupom() : null).comPlaca(MBFrameworkEstacionamento.getInstance(this).getPlaca()).comPlacaAutomatica(getString(MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)));
                AnalyticsHelper.registrarEvento(PagarTicketWPSActivity.this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_solicitou_pagamento_pix_com_sucesso), getString(R.string.mb_ga_label_pix), "" + ticket.codigo, getString(MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim), MBFrameworkEstacionamento.getInstance(this).getPlaca(), ticket.promocao != null ? PromocaoTextBuilder.montarDescricao(ticket.promocao, new StringBuilder("")) : null);

                registrarResultado(response, false, null, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
            }

            // Started with code 110, handled in onActivityResult. The discount error flag goes
            // along.
            Intent intent = new Intent(getApplicationContext(), PagarTicketPixWPSActivity.class);
            intent.putExtra("transacao_pix", pixTransaction);
            intent.putExtra("erroAoAplicarDesconto", discountError);
            startActivityForResult(intent, 110);
        } else if (response instanceof TicketConsultRequest) {
            // The code is copied from the bare request ticket onto the answer, so the ticket keeps
            // its code whatever the response holds.
            TicketWPS ticketConsultado = (TicketWPS) response.resultado;
            ticketConsultado.codigo = ticket.codigo;
            ticket = ticketConsultado;

            // A successful consult drops the whole stash, so a later failure cannot roll back past
            // this answer.
            savedCoupon = null;
            savedPromotion = null;
            savedTicket = null;

            MBCupomEstacionamentoWPS cupomAplicado = MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado();

            // When the applied coupon has its own promotion, its title replaces the title of the
            // promotion returned by the consult.
            if (cupomAplicado != null && cupomAplicado.getPromocaoDoCupomSeHouver() != null) {
                if (ticket.promocao != null)
                    ticket.promocao.setTitulo(cupomAplicado.getPromocaoDoCupomSeHouver().getTitulo());
            }

            // A coupon still applied with promotion id 0 in the answer is treated as a discount
            // error. The form then shows the error and the exemption is not offered.
            if (MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null && ticket.promocao != null && ticket.promocao.getIdPromocao() == 0) {
                discountError = true;
            }

            updateTicketView();

            AnalyticsUtil.registrarEvento(this, AnalyticsUtil.criarEventoResultadoConsulta(R.string.mb_fb_cat_estacionamento, this, ticket.codigo, ticket.promocao != null ? String.valueOf(ticket.promocao.getIdPromocao()) : null, cupomAplicado != null ? cupomAplicado.getIdCupom() : null, MBFrameworkEstacionamento.getInstance(this).getPlaca(), getString(MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim), true));
            AnalyticsHelper.registrarEvento(PagarTicketWPSActivity.this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_sucesso_ao_consultar_ticket), null, "" + ticket.codigo, getString(MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim), ticket.placa, ticket.promocao != null ? PromocaoTextBuilder.montarDescricao(ticket.promocao, new StringBuilder("")) : null);

            // A tracking event is sent only when the framework has a non-empty tracking id.
            if (MBFrameworkEstacionamento.getInstance(this).getTrackingId() != null && !MBFrameworkEstacionamento.getInstance(this).getTrackingId().isEmpty()) {
                EventoTrackingTask eventoTrackingTask = new EventoTrackingTask(this, response, "consulta_ticket", MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), ticket.codigo);
                eventoTrackingTask.executar();
            }
        } else {
            // Any other request is a finished payment, and its resultado is a TicketWPS.
            TicketWPS pagamentoRealizado = (TicketWPS) response.resultado;

            // An empty or missing server message falls back to the generic connection text.
            if (pagamentoRealizado.mensagem != null && !pagamentoRealizado.mensagem.equalsIgnoreCase("")) {
                ticket.mensagem = pagamentoRealizado.mensagem;
            } else {
                ticket.mensagem = getString(R.string.mb_erro_conexao_inesperado);
            }

            // The exit deadline is copied only when present and its time is not zero.
            if (pagamentoRealizado.dataLimiteSaida != null) {
                long time = pagamentoRealizado.dataLimiteSaida.getTime();
                if (time != 0L) {
                    ticket.dataLimiteSaida = new Date(time);
                }
            }

            if (pagamentoRealizado.dataPagamento != null) {
                ticket.setDataPagamento(pagamentoRealizado.dataPagamento.getTime());
            }

            // Payment data and the encrypted card are copied from the response onto the displayed
            // ticket, which keeps its own amounts and promotion for the receipt.
            ticket.dataTransacao = pagamentoRealizado.dataTransacao;
            ticket.idPagamento = pagamentoRealizado.idPagamento;
            ticket.codigoAutorizacao = pagamentoRealizado.codigoAutorizacao;
            ticket.cartaoCriptografado = pagamentoRealizado.cartaoCriptografado;

            // The card is saved only after a CardPaymentWPSRequest with the checkbox ticked and a
            // non-empty encrypted card in the response. The stored brand is getSelectedCardBrand()
            // as shown, not the lower-cased form sent in the request.
            if (response instanceof CardPaymentWPSRequest && checkSalvarCartao.isChecked() && !ticket.cartaoCriptografado.equalsIgnoreCase("")) {
                String codigoCliente = MBFrameworkEstacionamento.getInstance(this).getCodigoCliente();
                String cartaoCriptografado = ticket.cartaoCriptografado;
                String numeroCartao = campoNumeroCartao.getText().toString();
                String bandeira = getSelectedCardBrand();
                SharedPreferences.Editor editor = getSharedPreferences("CARTAOWPS" + codigoCliente, Context.MODE_PRIVATE).edit();
                editor.putString("CARTAOCRIPTOGRAFADO", cartaoCriptografado);
                // Only the last digits of the typed number are kept, behind a fixed mask.
                // loadSavedCard reads this back through CardUtils.getCartaoWps.
                editor.putString("CARTAOMASCARADO", "XXXX-XXXX-XXXX-" + CardUtils.getUltimosDigitos(numeroCartao));
                editor.putString("BANDEIRACARTAO", bandeira);
                editor.commit();

                EventoBuilder eventoSalvarCartao = new EventoBuilder(R.string.mb_fb_cat_estacionamento, this, "salvar_item").comTipoItem(R.string.mb_fb_item_tipo_cartao_de_credito).comSucesso(true);
                AnalyticsUtil.registrarEvento(this, (ticket.codigo != null ? eventoSalvarCartao.comTicket(ticket.codigo) : eventoSalvarCartao).comPromocao(ticket.promocao != null ? String.valueOf(ticket.promocao.getIdPromocao()) : null).comCupom(MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null).comPlaca(MBFrameworkEstacionamento.getInstance(this).getPlaca()));
                AnalyticsHelper.registrarEvento(PagarTicketWPSActivity.this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_cartao_gravado), null, "" + ticket.codigo, "", MBFrameworkEstacionamento.getInstance(this).getPlaca(), ticket.promocao != null ? PromocaoTextBuilder.montarDescricao(ticket.promocao, new StringBuilder("")) : null);

                if (MBFrameworkEstacionamento.getInstance(this).getWPSListener() != null) {
                    MBFrameworkEstacionamento.getInstance(this).getWPSListener().cartaoGravadoComBandeira(
                            getSelectedCardBrand(),
                            CardUtils.getUltimosDigitos(campoNumeroCartao.getText().toString()),
                            MBFrameworkEstacionamento.getInstance(this).getPlaca()
                    );
                }
            }

            // The transaction code of the card payment, sent to the listener below.
            if (response instanceof CardPaymentWPSRequest) {
                codigoTransacao = ((CardPaymentWPSRequest) response).getCodigoTransacao();
            } else if (response instanceof SavedCardPaymentRequest) {
                codigoTransacao = ((SavedCardPaymentRequest) response).codigoTransacao;
            }

            // The host listener is told about the completed payment, with the coupon id when one
            // is applied.
            if (MBFrameworkEstacionamento.getInstance(this).getWPSListener() != null) {
                MBCupomEstacionamentoWPS cupom = MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado();
                String idCupom = null;
                if (cupom != null) {
                    idCupom = cupom.getIdCupom();
                }

                // The paid amount is the amount due, and the discount is total minus due: total
                // 2000 and due 1500 report 1500 paid with 500 off. Two arguments are null, and the
                // type is card for every payment that reaches this branch.
                MBFrameworkEstacionamento.getInstance(this).getWPSListener().sucessoAoRealizarPagamento(
                        DateFormatUtils.formatar(ticket.dataTransacao),
                        ticket.codigo,
                        DateFormatUtils.formatar(ticket.dataPagamento),
                        ticket.getValorAPagar(),
                        ticket.getValorTotal() - ticket.getValorAPagar(),
                        null,
                        null,
                        codigoTransacao,
                        ticket.codigoAutorizacao,
                        String.valueOf(ticket.idPagamento),
                        ticket.promocao != null ? ticket.promocao.getIdPromocao() : 0,
                        idCupom,
                        MBFrameworkEstacionamento.getInstance(this).getPlaca(),
                        MBFrameworkEstacionamento.getInstance(this).getValorMinimoPagamentoComPromoWPS(),
                        MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao
                );
            }

            // Tags the event with whether the payment fell under the minimum-payment exemption.
            String isentoValorPequeno = getString(isBelowMinimumPayment() ? R.string.mb_fb_sim : R.string.mb_fb_nao);
            EventoBuilder eventoPagamento = AnalyticsUtil.criarEventoTicket(this, R.string.mb_fb_cat_estacionamento, true, ticket.codigo).comPromocao(ticket.promocao != null ? String.valueOf(ticket.promocao.getIdPromocao()) : null).comCupom(MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null).comPlaca(MBFrameworkEstacionamento.getInstance(this).getPlaca());
            if (isentoValorPequeno != null) {
                eventoPagamento.parametros.putString("isento_valor_pequeno", isentoValorPequeno);
            }
            AnalyticsUtil.registrarEvento(this, eventoPagamento.comPlacaAutomatica(getString(MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)));
            AnalyticsHelper.registrarEvento(PagarTicketWPSActivity.this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_pagamento_realizado_com_sucesso), null, "" + ticket.codigo, getString(MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim), MBFrameworkEstacionamento.getInstance(this).getPlaca(), ticket.promocao != null ? PromocaoTextBuilder.montarDescricao(ticket.promocao, new StringBuilder("")) : null);

            // registrarResultado and analytics run before the coupon is cleared, so they still see
            // it.
            registrarResultado(response, false, null, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
            MBFrameworkEstacionamento.getInstance(this).setCupomEstacionamentoWPSAplicado(null);

            // The receipt screen gets the updated ticket, and this screen closes so back does not
            // return to a paid form.
            Intent intent = new Intent(getApplicationContext(), ComprovantePagamentoEstacionamentoActivity.class);
            intent.putExtra("ticket", ticket);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public final void onConsultaErro(ConexaoRequest request) {

        if (isFinishing()) {
            return;
        }

        // Cleared first, so a failure never reports the code of an earlier request.
        codigoTransacao = "";
        if (request instanceof PixChargeRequest) {
            // The server's message is preferred, and an empty one falls back to the generic
            // connection text.
            String errorMessage = getString(R.string.mb_erro_conexao_inesperado);
            if (!request.erro.getMensagem().equalsIgnoreCase("")) {
                errorMessage = request.erro.getMensagem();
            }
            // Return code 49 refreshes the extract through ExtratoWPSTask and leaves the message
            // to ErroPagamentoCallback. The progress dialog is not dismissed in this branch.
            if (((PixChargeRequest) request).codigoRetorno == 49) {
                ExtratoWPSTask atualizarExtrato = new ExtratoWPSTask(this, new ErroPagamentoCallback(this, errorMessage), MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
                atualizarExtrato.executar();
            } else {
                // Any other Pix failure is shown at once, reported to the listener and analytics,
                // and recorded through registrarResultado.
                if (dialogProgresso != null && dialogProgresso.isShowing()) {
                    dialogProgresso.dismiss();
                }

                mostrarErro(this, errorMessage);

                MBCupomEstacionamentoWPS cupomAplicado = MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado();
                if (MBFrameworkEstacionamento.getInstance(this).getWPSListener() != null) {
                    String idCupom = null;
                    if (MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null) {
                        idCupom = MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado().getIdCupom();
                    }
                    MBFrameworkEstacionamento.getInstance(this).getWPSListener().erroAoSolicitarPagamentoPixDoTicket(ticket.codigo, errorMessage, idCupom, MBFrameworkEstacionamento.getInstance(this).getPlaca());
                }
                AnalyticsUtil.registrarEvento(this, new EventoBuilder(R.string.mb_fb_cat_estacionamento, this, "solicitar_pgto_estac_pix_concluido").comTicket(ticket.codigo).comSucesso(false).comPromocao(ticket.promocao != null ? String.valueOf(ticket.promocao.getIdPromocao()) : null).comCupom(cupomAplicado != null ? cupomAplicado.getIdCupom() : null).comPlaca(MBFrameworkEstacionamento.getInstance(this).getPlaca()).comPlacaAutomatica(getString(MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)));
                AnalyticsHelper.registrarEvento(PagarTicketWPSActivity.this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_ao_solicitar_pagamento_pix), errorMessage, "" + ticket.codigo, getString(MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim), MBFrameworkEstacionamento.getInstance(this).getPlaca(), ticket.promocao != null ? PromocaoTextBuilder.montarDescricao(ticket.promocao, new StringBuilder("")) : null);

                registrarResultado(request, true, errorMessage, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
            }
        } else if (request instanceof TicketConsultRequest) {
            if (dialogProgresso != null && dialogProgresso.isShowing()) {
                dialogProgresso.dismiss();
            }

            String defaultErrorMsg;
            // Error -1003 is a rejected discount. The flag is set and consultTicket(false) then
            // sends no promotion, so the plain ticket is fetched again while the server message is
            // shown as a discount error. consultTicket has already replaced ticket, so the
            // analytics below log the bare ticket.
            if (request.erro.codigo == -1003) {
                discountError = true;
                consultTicket(false);

                defaultErrorMsg = request.erro.getMensagem();
                valueToPayView.exibirErroDesconto(defaultErrorMsg, new MensagemErroDescontoCallback(this, defaultErrorMsg));

                AnalyticsUtil.registrarEvento(this, AnalyticsUtil.criarEventoResultadoConsulta(R.string.mb_fb_cat_estacionamento, this, ticket.codigo, ticket.promocao != null ? String.valueOf(ticket.promocao.getIdPromocao()) : null, MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null, defaultErrorMsg, getString(MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim), false));
                AnalyticsHelper.registrarEvento(PagarTicketWPSActivity.this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_ao_consultar_ticket), defaultErrorMsg, "" + ticket.codigo, getString(MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim), MBFrameworkEstacionamento.getInstance(this).getPlaca(), ticket.promocao != null ? PromocaoTextBuilder.montarDescricao(ticket.promocao, new StringBuilder("")) : null);
            } else {
                // Restores the ticket, promotion and coupon stashed by consultTicket, so a failed
                // removal leaves the discount in place and the amounts stay for the payment.
                ticket = savedTicket;
                savedTicket = null;
                if (savedPromotion != null) {
                    ticket.promocao = savedPromotion;
                }
                if (savedCoupon != null) {
                    MBFrameworkEstacionamento.getInstance(this).setCupomEstacionamentoWPSAplicado(savedCoupon);
                }

                // Default text is the apply-coupon error. If a discount was on screen, no network
                // gives the no-internet text. Otherwise the text depends on the coupon restored
                // above: failing to remove a coupon leaves it applied and picks the remove-coupon
                // text, while failing to remove a promotion picks the remove-discount text.
                defaultErrorMsg = getString(R.string.mb_erro_conexao_aplicar_cupom);
                if (valueToPayView.layoutDescontoAplicado.getVisibility() == View.VISIBLE) {
                    if (!NetworkUtils.temConexao(this)) {
                        defaultErrorMsg = getString(R.string.mb_sem_internet);
                    } else {
                        if (MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null) {
                            defaultErrorMsg = getString(R.string.mb_erro_conexao_remover_cupom);
                        } else {
                            defaultErrorMsg = getString(R.string.mb_erro_conexao_remover_desconto);
                        }
                    }
                }
                mostrarErro(this, defaultErrorMsg);

                // Analytics prefer the server message and fall back to the text shown to the user.
                String msgErro = defaultErrorMsg;
                if (!request.erro.getMensagem().equalsIgnoreCase("")) {
                    msgErro = request.erro.getMensagem();
                }

                AnalyticsUtil.registrarEvento(this, AnalyticsUtil.criarEventoResultadoConsulta(R.string.mb_fb_cat_estacionamento, this, ticket.codigo, ticket.promocao != null ? String.valueOf(ticket.promocao.getIdPromocao()) : null, MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null, ticket.placa, getString(MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim), false).comMensagemErro(msgErro));
                AnalyticsHelper.registrarEvento(PagarTicketWPSActivity.this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_ao_consultar_ticket), msgErro, "" + ticket.codigo, getString(MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim), MBFrameworkEstacionamento.getInstance(this).getPlaca(), ticket.promocao != null ? PromocaoTextBuilder.montarDescricao(ticket.promocao, new StringBuilder("")) : null);

                // The tracking event below uses the same message as the analytics.
                defaultErrorMsg = msgErro;
            }

            // Tracking events need a non-empty tracking id; the raw response and the failure
            // message are sent with it.
            if (MBFrameworkEstacionamento.getInstance(this).getTrackingId() != null && !MBFrameworkEstacionamento.getInstance(this).getTrackingId().isEmpty()) {

                String msgErro = defaultErrorMsg;
                if (!request.erro.getMensagem().equalsIgnoreCase("")) {
                    msgErro = request.erro.getMensagem();
                }

                EventoTrackingTask eventoTrackingTask = new EventoTrackingTask(this, request, "consulta_ticket", MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), "" + ticket.codigo);
                eventoTrackingTask.falha = true;
                eventoTrackingTask.mensagem = msgErro;
                eventoTrackingTask.resposta = request.getResposta();

                eventoTrackingTask.executar();
            }
        } else {
            // The generic payment error text is replaced by the server message when one is sent.
            String errorMessage = getString(R.string.mb_erro_conexao_pagar_ticket);
            if (!request.erro.getMensagem().equalsIgnoreCase("")) {
                errorMessage = request.erro.getMensagem();
            }
            CardPaymentWPSRequest cardPaymentRequest = (CardPaymentWPSRequest) request;
            // Return code 49 refreshes the extract and returns early, leaving the progress dialog
            // and the message to ErroPagamentoCallback.
            if (cardPaymentRequest.codigoRetorno == 49) {
                ExtratoWPSTask atualizarExtrato = new ExtratoWPSTask(this, new ErroPagamentoCallback(this, errorMessage), MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
                atualizarExtrato.executar();
                return;
            }

            if (dialogProgresso != null && dialogProgresso.isShowing()) {
                dialogProgresso.dismiss();
            }

            // Error -422 is reported with the server's own message, or the generic one when it is
            // empty. No follow-up consult is made, because only the generic failure path below
            // checks whether payment went through.
            if (request.erro.codigo == -422) {
                String isentoValorPequeno = getString(isBelowMinimumPayment() ? R.string.mb_fb_sim : R.string.mb_fb_nao);
                EventoBuilder eventoPagamento = AnalyticsUtil.criarEventoTicket(this,
                        R.string.mb_fb_cat_estacionamento,
                        false, ticket.codigo).comPromocao(ticket.promocao != null ? String.valueOf(ticket.promocao.getIdPromocao()) : null).comCupom(MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null).comPlaca(MBFrameworkEstacionamento.getInstance(this).getPlaca());
                if (isentoValorPequeno != null) {
                    eventoPagamento.parametros.putString("isento_valor_pequeno", isentoValorPequeno);
                }
                AnalyticsUtil.registrarEvento(this, eventoPagamento.comPlacaAutomatica(getString(MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)).comMensagemErro(errorMessage));
                AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_ao_validar_pagamento), request.erro.getMensagem(), "" + ticket.codigo, getString(MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim), MBFrameworkEstacionamento.getInstance(this).getPlaca(), ticket.promocao != null ? PromocaoTextBuilder.montarDescricao(ticket.promocao, new StringBuilder("")) : null);
                // The listener receives the server message as sent, possibly empty, while the
                // dialog below shows the fallback text.
                if (MBFrameworkEstacionamento.getInstance(this).getWPSListener() != null) {
                    MBCupomEstacionamentoWPS cupom = MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado();
                    String idCupom = null;
                    if (cupom != null) {
                        idCupom = cupom.getIdCupom();
                    }

                    MBFrameworkEstacionamento.getInstance(this).getWPSListener().erroAoRealizarPagamento(
                            ticket.codigo,
                            request.erro.getMensagem(),
                            idCupom,
                            MBFrameworkEstacionamento.getInstance(this).getPlaca(),
                            MBFrameworkEstacionamento.getInstance(this).getValorMinimoPagamentoComPromoWPS(),
                            MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao);
                }

                // registrarResultado receives the server message, or the generic text when it is
                // empty.
                registrarResultado(request, true, request.erro.getMensagem().equalsIgnoreCase("") ? errorMessage : request.erro.getMensagem(), MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());

                mostrarErro(this, errorMessage);
            } else {

                // Any other failure is logged, reported to the listener and recorded. The ticket
                // is then consulted again to learn whether the payment went through anyway.
                String isentoValorPequeno = getString(isBelowMinimumPayment() ? R.string.mb_fb_sim : R.string.mb_fb_nao);
                EventoBuilder eventoPagamento = AnalyticsUtil.criarEventoTicket(this,
                        R.string.mb_fb_cat_estacionamento,
                        false, ticket.codigo).comPromocao(ticket.promocao != null ? String.valueOf(ticket.promocao.getIdPromocao()) : null).comCupom(MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null).comPlaca(MBFrameworkEstacionamento.getInstance(this).getPlaca());
                if (isentoValorPequeno != null) {
                    eventoPagamento.parametros.putString("isento_valor_pequeno", isentoValorPequeno);
                }
                AnalyticsUtil.registrarEvento(this, eventoPagamento.comPlacaAutomatica(getString(MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim)));
                AnalyticsHelper.registrarEvento(PagarTicketWPSActivity.this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_ao_pagar), null, "" + ticket.codigo, getString(MBFrameworkEstacionamento.getInstance(this).consultaPlacaManual() ? R.string.mb_fb_nao : R.string.mb_fb_sim), MBFrameworkEstacionamento.getInstance(this).getPlaca(), ticket.promocao != null ? PromocaoTextBuilder.montarDescricao(ticket.promocao, new StringBuilder("")) : null);

                if (MBFrameworkEstacionamento.getInstance(this).getWPSListener() != null) {
                    MBCupomEstacionamentoWPS cupom = MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado();
                    String idCupom = null;
                    if (cupom != null) {
                        idCupom = cupom.getIdCupom();
                    }

                    MBFrameworkEstacionamento.getInstance(this).getWPSListener().erroAoRealizarPagamento(
                            ticket.codigo,
                            errorMessage,
                            idCupom,
                            MBFrameworkEstacionamento.getInstance(this).getPlaca(),
                            MBFrameworkEstacionamento.getInstance(this).getValorMinimoPagamentoComPromoWPS(),
                            MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao);
                }

                // The transaction code is taken from whichever card request failed and kept in the
                // field.
                if (request instanceof CardPaymentWPSRequest) {
                    codigoTransacao = cardPaymentRequest.getCodigoTransacao();
                } else if (request instanceof SavedCardPaymentRequest) {
                    codigoTransacao = ((SavedCardPaymentRequest) request).codigoTransacao;
                }

                registrarResultado(request, true, request.erro.getMensagem().equalsIgnoreCase("") ? errorMessage : request.erro.getMensagem(), MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());

                // ConsultaAposPagamentoCallback receives the paid message and the message for a
                // consult that also fails, with no Pix transaction or receipt.
                String mensagemComEstacionamentoPago = getString(R.string.mb_ticket_pago_com_sucesso);
                String mensagemSemEstacionamentoConsultado = getString(R.string.mb_erro_conexao_pagar_ticket_consultado);
                MBMeioPagamento.MBTipoPagamento tipoPagamento = MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao;

                dialogProgresso = new ProgressDialog(PagarTicketWPSActivity.this, R.style.MBAlertDialog);
                dialogProgresso.setMessage(getString(R.string.mb_consultando));
                dialogProgresso.setIndeterminate(true);
                dialogProgresso.setCancelable(false);
                dialogProgresso.show();

                TicketConsultRequest consultaAposPagamento = new TicketConsultRequest(PagarTicketWPSActivity.this,
                        new ConsultaAposPagamentoCallback(PagarTicketWPSActivity.this,
                                mensagemComEstacionamentoPago,
                                tipoPagamento,
                                null,
                                null,
                                mensagemSemEstacionamentoConsultado),
                        ticket, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
                consultaAposPagamento.executar();
            }
        }
    }
}
