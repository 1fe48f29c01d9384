/*
 * Shows one parking-discount promotion for a ticket, gathers fiscal-receipt QR codes with the
 * camera, sends the ticket to a server for checking, and hands the updated ticket back to the
 * caller. carregarTicket fills the screen from the intent extras and sets up the action buttons.
 * Each new QR code comes in through exibirPromocao or onActivityResult, is added to ticket.cupons,
 * and triggers validarCupom. The replies arrive in onConsultaSucesso or onConsultaErro, which
 * update the shared ticket, titulo, mensagemExtra and dialog fields before showing an alert. The
 * other methods dereference ticket and promocao, so carregarTicket must have loaded them first.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.ralratro.mbframeworkestacionamento.barcode.BarcodeResult;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConsultaListener;
import br.com.ralratro.mbframeworkestacionamento.conexao.EventoTrackingTask;
import br.com.ralratro.mbframeworkestacionamento.conexao.TicketConsultRequest;
import br.com.ralratro.mbframeworkestacionamento.modelo.CupomFiscalWPS;
import br.com.ralratro.mbframeworkestacionamento.modelo.PromocaoEstacionamentoWPS;
import br.com.ralratro.mbframeworkestacionamento.modelo.TicketWPS;
import br.com.ralratro.mbframeworkestacionamento.util.AnalyticsHelper;
import br.com.ralratro.mbframeworkestacionamento.util.AnalyticsUtil;
import br.com.ralratro.mbframeworkestacionamento.util.CardUtils;
import br.com.ralratro.mbframeworkestacionamento.util.DateFormatUtils;
import br.com.ralratro.mbframeworkestacionamento.util.EventoBuilder;
import br.com.ralratro.mbframeworkestacionamento.util.FormatadorMoeda;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PromocaoEstacionamentoWPSActivity extends PromocaoEstacionamentoActivity implements ConsultaListener {

    public static final int cartaoGravado = 0;

    /**
     * Promotion read from the intent; every later analytics call and branch reads its id, title,
     * cupom flag and target value.
     */
    public PromocaoEstacionamentoWPS promocao;
    /**
     * Ticket being discounted. A successful receipt check replaces it with the server's reply, and
     * that reply is what finally goes back to the caller.
     */
    public TicketWPS ticket;

    /**
     * Request currently in flight, kept so onDestroy can cancel it; each validarCupom call
     * overwrites it with a new one.
     */
    public TicketConsultRequest validacaoTask;
    /**
     * Alert currently on screen, kept so mostrarDialogoCupons can dismiss it before it opens a new
     * one.
     */
    public AlertDialog dialog;

    /**
     * Title of the receipts dialog. It is set only in the receipt branch of onConsultaSucesso.
     */
    public String titulo;
    /**
     * Error text from the last rejected receipt, shown above the ticket message. Null or empty
     * means nothing is added.
     */
    public String mensagemExtra;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void carregarTicket() {

        // The extras are read only when an intent exists. With no intent both fields stay null and
        // no view is filled.
        Intent intent = getIntent();
        if (intent != null) {

            this.promocao = intent.getParcelableExtra("promocaoEstacionamentoWPS");
            this.ticket = intent.getParcelableExtra("ticket");
            if (ticket != null) {
                // getCodigoNotaFiscal reads the promotion id through ticket.promocao, so the link is
                // made here.
                ticket.promocao = this.promocao;
            }

            if (promocao != null) {

                ImageView imgPromocao = findViewById(R.id.promocao_estacionamento_imagem);
                ProgressBar progressImage = findViewById(R.id.promocao_estacionamento_imagem_progress);
                // With an image URL, Picasso loads it and uses a transparent placeholder on error,
                // and the callback gets the progress bar. With no URL the whole image wrapper is
                // hidden.
                if (!TextUtils.isEmpty(promocao.getImagem())) {

                    Picasso.get()
                            .load(Uri.parse(promocao.getImagem()))
                            .error(android.R.color.transparent)
                            .into(imgPromocao, new ImagemCallback(this, progressImage));

                } else {
                    findViewById(R.id.promocao_estacionamento_wrapper_img).setVisibility(View.GONE);
                }

                TextView txtTitulo = findViewById(R.id.promocao_estacionamento_titulo);
                txtTitulo.setText(promocao.getTitulo());

                // The description and validity views stay in their layout state unless there is
                // data. They are only ever made visible here.
                if (!TextUtils.isEmpty(promocao.getDescricao())) {

                    TextView txtDetalhes = findViewById(R.id.promocao_estacionamento_detalhes);
                    txtDetalhes.setText(promocao.getDescricao());
                    txtDetalhes.setVisibility(View.VISIBLE);
                }

                if (this.promocao.getDataValidade() != null) {
                    findViewById(R.id.promocao_estacionamento_wrapper_validade).setVisibility(View.VISIBLE);
                    TextView txtValidade = findViewById(R.id.promocao_estacionamento_validade);
                    txtValidade.setText(DateFormatUtils.formatar(this.promocao.getDataValidade()));
                }

                // Chooses one of two flows. For example, a cupom promotion with target 50 shows
                // the send-receipts button, while a cupom promotion with target 0, or any
                // non-cupom promotion, shows the use-discount button.
                if (promocao.isCupom() && promocao.getValorAlvo() != 0f) {
                    Button btnEnviarCupons = findViewById(R.id.promocao_estacionamento_bt_enviar_cupons);
                    btnEnviarCupons.setOnClickListener(new EnviarCuponsListener(this));
                    btnEnviarCupons.setVisibility(View.VISIBLE);
                } else {
                    Button btnUtilizarDesconto = findViewById(R.id.promocao_estacionamento_bt_utilizar_desconto);
                    btnUtilizarDesconto.setOnClickListener(new UtilizarDescontoListener(this));
                    btnUtilizarDesconto.setVisibility(View.VISIBLE);
                }

                // The regulations wrapper and its button are shown together only when regulation
                // text exists. Otherwise the wrapper is hidden.
                if (!TextUtils.isEmpty(promocao.getRegulamento())) {

                    View wrapper = findViewById(R.id.promocao_estacionamento_wrapper_regulamento);

                    Button btnRegulamento = findViewById(R.id.promocao_estacionamento_bt_regulamento);
                    btnRegulamento.setOnClickListener(new RegulamentoListener(this));

                    wrapper.setVisibility(View.VISIBLE);
                    btnRegulamento.setVisibility(View.VISIBLE);

                } else {
                    findViewById(R.id.promocao_estacionamento_wrapper_regulamento).setVisibility(View.GONE);
                }

            }
        }
    }

    @Override
    public final String getCodigoNotaFiscal() {

        // Hands the fiscal-code step to the host app's WPS listener, passing the ticket code,
        // garage id, promotion id and plate. It returns null when no listener is registered. It
        // needs ticket and ticket.promocao to be non-null, and carregarTicket sets both.
        if (MBFrameworkEstacionamento.getInstance(this).getWPSListener() != null) {
            return MBFrameworkEstacionamento.getInstance(this).getWPSListener().envioNotaFiscal(
                    this,
                    this.ticket.codigo,
                    MBFrameworkEstacionamento.getInstance(this).getMBGaragemWPS().getGaragemId(),
                    this.ticket.promocao.getIdPromocao(),
                    MBFrameworkEstacionamento.getInstance(this).getPlaca());
        }

        return null;

    }

    @Override
    public final void exibirPromocao(String barcode) {

        // Any leftover progress dialog is dismissed first, so it never stays on screen over the
        // next step.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Three inputs are handled. Null reopens the receipts dialog, but only if some receipts
        // were already added. An empty string opens the scanner. Any other text is treated as QR
        // content.
        if (barcode == null) {

            if (ticket.cupons != null && ticket.cupons.size() > 0) {
                mostrarDialogoCupons();
            }

        } else if (barcode.isEmpty()) {

            // Opens the scanner. The format value is passed as is, and request code 1 is the one
            // onActivityResult checks for.
            Intent intent = new Intent(this, BarcodeActivity.class);
            intent.putExtra("AutoFocus", true);
            intent.putExtra("UseFlash", false);
            intent.putExtra("BarcodeFormat", 256);
            intent.putExtra("BarcodeMessage", getString(R.string.mb_aponte_camera_qr_code_cupom_fiscal));

            startActivityForResult(intent, 1);

        } else {

            // The QR code is appended to the ticket's receipt list, so the request sends every
            // receipt collected so far, not just this one.
            CupomFiscalWPS cupom = new CupomFiscalWPS();
            cupom.qrCode = barcode;

            if (this.ticket.cupons == null) {
                this.ticket.cupons = new ArrayList<>();
            }

            this.ticket.cupons.add(cupom);

            String codigoTicket = ticket.codigo;
            // The same "query started" event goes to both analytics helpers. The ticket code is
            // added to the builder only when it is non-null.
            EventoBuilder eventoBuilder = new EventoBuilder(
                    R.string.mb_fb_cat_desconto_estacionamento,
                    this,
                    "consultar_item_iniciado")
                    .comTipoItem(R.string.mb_fb_item_tipo_desconto_nota_fiscal)
                    .comPromocao(String.valueOf(promocao.getIdPromocao()));

            if (codigoTicket != null) {
                eventoBuilder = eventoBuilder.comTicket(codigoTicket);
            }

            AnalyticsUtil.registrarEvento(this, eventoBuilder);

            AnalyticsHelper.registrarEvento(
                    this,
                    getString(R.string.mb_ga_promocao),
                    getString(R.string.mb_ga_consultar_desconto_cupom_fiscal),
                    promocao.getTitulo(),
                    ticket.codigo,
                    "",
                    MBFrameworkEstacionamento.getInstance(this).getPlaca(),
                    PromocaoTextBuilder.montarDescricao(promocao, new StringBuilder()));

            validarCupom();
        }
    }

    public final void validarCupom() {

        // The progress dialog can be cancelled, and CancelarDialogListener handles a cancel while
        // the request is running.
        this.progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);
        this.progressDialog.setMessage(getString(R.string.mb_aguarde_validando_cupom_fiscal));
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCancelable(true);
        this.progressDialog.setOnCancelListener(new CancelarDialogListener(this));
        this.progressDialog.show();

        // The activity is passed in as the ConsultaListener, so the outcome comes back through
        // onConsultaSucesso or onConsultaErro.
        this.validacaoTask = new TicketConsultRequest(this, this, this.ticket, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
        this.validacaoTask.executar();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only handles the scanner started in exibirPromocao with request code 1.
        if (requestCode == 1) {

            if (resultCode == RESULT_OK && data != null) {
                final BarcodeResult barcodeResult = data.getParcelableExtra("Barcode");
                CupomFiscalWPS cupom = new CupomFiscalWPS();
                // strip the byte order mark some readers leave in the QR content
                cupom.qrCode = barcodeResult.valor.replace("\ufeff", "");

                if (this.ticket.cupons == null) {
                    this.ticket.cupons = new ArrayList<>();
                }

                this.ticket.cupons.add(cupom);

                String codigoTicket = ticket.codigo;
                EventoBuilder eventoBuilder = new EventoBuilder(
                        R.string.mb_fb_cat_desconto_estacionamento,
                        this,
                        "consultar_item_iniciado")
                        .comTipoItem(R.string.mb_fb_item_tipo_desconto_nota_fiscal)
                        .comPromocao(String.valueOf(promocao.getIdPromocao()));

                if (codigoTicket != null) {
                    eventoBuilder = eventoBuilder.comTicket(codigoTicket);
                }

                AnalyticsUtil.registrarEvento(this, eventoBuilder);

                AnalyticsHelper.registrarEvento(
                        this,
                        getString(R.string.mb_ga_promocao),
                        getString(R.string.mb_ga_consultar_desconto_cupom_fiscal),
                        promocao.getTitulo(),
                        ticket.codigo,
                        "",
                        MBFrameworkEstacionamento.getInstance(this).getPlaca(),
                        PromocaoTextBuilder.montarDescricao(promocao, new StringBuilder()));

                validarCupom();

            } else {

                // When the scan is cancelled or returns no data, the receipts dialog comes back
                // only if some receipts already exist. Otherwise the promotion screen stays as it
                // is.
                if (ticket.cupons != null && !ticket.cupons.isEmpty()) {
                    mostrarDialogoCupons();
                }
            }
        }
    }

    @Override
    public final void onDestroy() {

        // Cancels any request still running and drops the reference before the activity is torn
        // down.
        if (this.validacaoTask != null) {
            this.validacaoTask.cancelar();
            this.validacaoTask = null;
        }

        super.onDestroy();
    }

    @Override
    public final void onConsultaSucesso(ConexaoRequest request) {

        // Results that come back while the activity is finishing are ignored, so no dialog is
        // built on a closing screen.
        if (isFinishing()) {
            return;
        }

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Assumes the request result is a TicketWPS. The promotion link is made again because the
        // reply is a separate object from the ticket sent.
        TicketWPS ticketResposta = (TicketWPS) request.resultado;
        ticketResposta.promocao = promocao;

        // Receipt promotions with a positive target go through receipt checking. Otherwise the
        // reply's descontoLiberado flag decides between returning at once and showing an error.
        if (promocao.isCupom() && promocao.getValorAlvo() > 0) {

            AnalyticsUtil.registrarEvento(this, AnalyticsUtil.criarEventoConsulta(
                    R.string.mb_fb_cat_desconto_estacionamento,
                    R.string.mb_fb_item_tipo_nota_fiscal,
                    this,
                    ticket.codigo,
                    String.valueOf(promocao.getIdPromocao()),
                    true));

            AnalyticsHelper.registrarEvento(
                    this,
                    getString(R.string.mb_ga_promocao),
                    getString(R.string.mb_ga_desconto_cupom_fiscal_consultado_com_sucesso),
                    promocao.getTitulo(),
                    ticket.codigo,
                    "",
                    MBFrameworkEstacionamento.getInstance(this).getPlaca(),
                    PromocaoTextBuilder.montarDescricao(promocao, new StringBuilder()));

            // Default title; it is replaced below if the newest receipt was rejected.
            titulo = getString(R.string.mb_cupom_fiscal_lido_sucesso);

            if (ticketResposta.cupons != null && !ticketResposta.cupons.isEmpty()) {

                // The newest receipt is the last one. For example, with 3 receipts, index 2 is the
                // one just scanned and indices 0 and 1 are the earlier ones checked in the loop
                // below.
                int lastCupomIndex = ticketResposta.cupons.size() - 1;
                CupomFiscalWPS newCupom = ticketResposta.cupons.get(lastCupomIndex);
                // If the newest receipt has an error message, its text becomes the extra message
                // and the receipt is removed from the local list, so the rejected QR code is not
                // carried forward.
                if (!newCupom.mensagemErro.isEmpty()) {

                    titulo = getString(R.string.mb_cupom_fiscal_invalido);
                    mensagemExtra = newCupom.mensagemErro;

                    ticket.cupons.remove(ticket.cupons.size() - 1);

                } else {

                    // A valid receipt drops the message of an earlier rejected one.
                    mensagemExtra = null;

                    // Looks at earlier receipts only. The first one marked invalid stops the flow
                    // and shows its own alert.
                    for (int i = 0; i < lastCupomIndex; i++) {

                        CupomFiscalWPS cupom = ticketResposta.cupons.get(i);
                        if (!cupom.valido) {
                            StringBuilder message = new StringBuilder(getString(R.string.mb_cupom_fiscal_anterior_invalido_sem_valor));
                            // A positive value uses the message with the formatted amount. A value
                            // of zero or less keeps the message without one.
                            if (cupom.valor > 0) {
                                message = new StringBuilder(String.format(getString(R.string.mb_cupom_fiscal_anterior_invalido_com_valor), FormatadorMoeda.formatar(cupom.valor)));
                            }

                            // With a tracking id, a non-empty server message replaces the receipt
                            // text. A failure event carrying that text and the raw response is
                            // then sent.
                            if (MBFrameworkEstacionamento.getInstance(this).getTrackingId() != null && !MBFrameworkEstacionamento.getInstance(this).getTrackingId().isEmpty()) {
                                if (!request.erro.getMensagem().equalsIgnoreCase("")) {
                                    message = new StringBuilder(request.erro.getMensagem());
                                }

                                EventoTrackingTask eventoTracking =
                                        new EventoTrackingTask(this, request, "consulta_ticket", MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), "" + ticketResposta.codigo);
                                eventoTracking.falha = true;
                                eventoTracking.mensagem = message.toString();
                                eventoTracking.resposta = request.getResposta();
                                eventoTracking.executar();
                            }

                            String title = getString(R.string.mb_cupom_fiscal_invalido);

                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(title);
                            builder.setMessage(message.toString());
                            builder.setPositiveButton(getString(R.string.mb_ok), new OkListener(this));

                            dialog = builder.create();
                            dialog.show();
                            // Returning here skips the receipts dialog and the general tracking
                            // event at the end. Any failure event was already sent above.
                            return;
                        }
                    }
                }
            }

            // Keeps the local receipt list, which holds the scanned QR codes, in place of the list
            // in the reply. The reply then becomes the current ticket.
            ticketResposta.cupons = ticket.cupons;

            ticket = ticketResposta;
            mostrarDialogoCupons();

        } else if (ticketResposta.descontoLiberado) {

            // Simple discount granted: an event bundle is built, and the ticket is added only when
            // its code is non-null.
            String codigoTicket = ticket.codigo;
            Bundle bundle = new Bundle();
            bundle.putString("categoria", getString(R.string.mb_fb_cat_desconto_estacionamento));
            bundle.putString("item_tipo", getString(R.string.mb_fb_item_tipo_desconto_simples));
            bundle.putString("promocao_id", String.valueOf(promocao.getIdPromocao()));
            if (codigoTicket != null) {
                bundle.putString("ticket", codigoTicket);
            }

            // Records whether a card is saved for the active parking system. WPS, LINKC and NEPOS
            // each check their own stored card, NEPOS also by the garage aggregator id. Any other
            // system counts as no card.
            boolean cartaoGravado;
            if (MBFrameworkEstacionamento.getInstance(this).getEstacionamentoAtivado() == MBFrameworkEstacionamento.WPS) {
                cartaoGravado = !CardUtils.getCartaoWps(this, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente()).isEmpty();
            } else if (MBFrameworkEstacionamento.getInstance(this).getEstacionamentoAtivado() == MBFrameworkEstacionamento.LINKC) {
                cartaoGravado = !CardUtils.getCartaoLinkc(this, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente()).isEmpty();
            } else if (MBFrameworkEstacionamento.getInstance(this).getEstacionamentoAtivado() == MBFrameworkEstacionamento.NEPOS) {
                cartaoGravado = !CardUtils
                        .getCartaoNepos(this, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), MBFrameworkEstacionamento.getInstance(this).getMBGaragemNepos().getAgregadorIdEstacionamento())
                        .isEmpty();
            } else {
                cartaoGravado = false;
            }

            // The Firebase event, with its saved-card flag, is only sent when the host app
            // registered a Firebase listener.
            if (MBFrameworkEstacionamento.getInstance(this).getFirebaseListener() != null) {
                bundle.putString("cartao_credito_gravado", cartaoGravado ? getString(R.string.mb_fb_sim) : getString(R.string.mb_fb_nao));
                MBFrameworkEstacionamento.getInstance(this).getFirebaseListener().realizouEvento("aplicar_desconto", bundle);
            }

            AnalyticsHelper.registrarEvento(
                    this,
                    getString(R.string.mb_ga_promocao),
                    getString(R.string.mb_ga_aplicar_desconto_simples),
                    promocao.getTitulo(),
                    ticket.codigo,
                    "",
                    MBFrameworkEstacionamento.getInstance(this).getPlaca(),
                    PromocaoTextBuilder.montarDescricao(promocao, new StringBuilder()));

            // Returns the server's ticket to the caller with RESULT_OK and closes the screen.
            Intent i = new Intent();
            i.putExtra("ticket", ticketResposta);
            this.setResult(RESULT_OK, i);
            this.finish();

        } else {

            // Neither a receipt promotion with a target nor a granted discount, so the attempt is
            // logged as failed and an error alert is shown.
            AnalyticsUtil.registrarEvento(this, AnalyticsUtil.criarEventoConsulta(
                    R.string.mb_fb_cat_desconto_estacionamento,
                    R.string.mb_fb_item_tipo_desconto_simples,
                    this,
                    ticket.codigo,
                    String.valueOf(promocao.getIdPromocao()),
                    false));

            AnalyticsHelper.registrarEvento(
                    this,
                    getString(R.string.mb_ga_promocao),
                    getString(R.string.mb_ga_erro_ao_consultar_desconto_simples),
                    getString(R.string.mb_alerta_erro_ao_aplicar_desconto),
                    ticket.codigo,
                    "",
                    MBFrameworkEstacionamento.getInstance(this).getPlaca(),
                    PromocaoTextBuilder.montarDescricao(promocao, new StringBuilder()));


            String title = getString(R.string.mb_atencao);
            String message = getString(R.string.mb_alerta_erro_ao_aplicar_desconto);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getString(R.string.mb_ok), new OkListener(this));

            dialog = builder.create();
            dialog.show();
        }

        // With a tracking id set, a plain tracking event for the query is sent after whichever
        // branch above ran. This covers every path except the early return.
        if (MBFrameworkEstacionamento.getInstance(this).getTrackingId() != null && !MBFrameworkEstacionamento.getInstance(this).getTrackingId().isEmpty()) {
            EventoTrackingTask eventoTracking =
                    new EventoTrackingTask(this, request, "consulta_ticket", MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), ticketResposta.codigo);
            eventoTracking.executar();
        }
    }

    @Override
    public final void onConsultaErro(ConexaoRequest request) {

        if (isFinishing()) {
            return;
        }

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // The failure is logged under the receipt type or the simple-discount type, depending on
        // the promotion kind, along with the server's error message.
        if (promocao.isCupom()) {
            AnalyticsUtil.registrarEvento(this, AnalyticsUtil.criarEventoConsulta(
                    R.string.mb_fb_cat_desconto_estacionamento,
                    R.string.mb_fb_item_tipo_desconto_nota_fiscal,
                    this,
                    ticket.codigo,
                    String.valueOf(promocao.getIdPromocao()),
                    false));

            AnalyticsHelper.registrarEvento(
                    this,
                    getString(R.string.mb_ga_promocao),
                    getString(R.string.mb_ga_erro_ao_consultar_desconto_cupom_fiscal),
                    request.erro.getMensagem(),
                    ticket.codigo,
                    "",
                    MBFrameworkEstacionamento.getInstance(this).getPlaca(),
                    PromocaoTextBuilder.montarDescricao(promocao, new StringBuilder()));

        } else {

            AnalyticsUtil.registrarEvento(this, AnalyticsUtil.criarEventoConsulta(
                    R.string.mb_fb_cat_desconto_estacionamento,
                    R.string.mb_fb_item_tipo_desconto_simples,
                    this,
                    ticket.codigo,
                    String.valueOf(promocao.getIdPromocao()),
                    false));

            AnalyticsHelper.registrarEvento(
                    this,
                    getString(R.string.mb_ga_promocao),
                    getString(R.string.mb_ga_erro_ao_consultar_desconto_simples),
                    request.erro.getMensagem(),
                    ticket.codigo,
                    "",
                    MBFrameworkEstacionamento.getInstance(this).getPlaca(),
                    PromocaoTextBuilder.montarDescricao(promocao, new StringBuilder()));

        }

        // The generic connection message is shown unless the error code is -422 or -1003, in which
        // case the server message is shown. For example, code -422 shows the server text and code
        // -500 shows the generic text.
        String erro = getString(R.string.mb_erro_conexao_inesperado);
        if (request.erro.codigo == -422 || request.erro.codigo == -1003) {
            erro = request.erro.getMensagem();
        }

        // With a tracking id, any non-empty server message replaces the text chosen above. It is
        // used both in the failure event and in the alert.
        if (MBFrameworkEstacionamento.getInstance(this).getTrackingId() != null && !MBFrameworkEstacionamento.getInstance(this).getTrackingId().isEmpty()) {

            if (!request.erro.getMensagem().equalsIgnoreCase("")) {
                erro = request.erro.getMensagem();
            }

            EventoTrackingTask eventoTracking =
                    new EventoTrackingTask(this, request, "consulta_ticket", MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), "" + ticket.codigo);
            eventoTracking.falha = true;
            eventoTracking.mensagem = erro;
            eventoTracking.resposta = request.getResposta();
            eventoTracking.executar();
        }

        // The alert lets the user either stop sending receipts or retry the request.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(erro);
        builder.setNegativeButton(getString(R.string.mb_cancelar_envio_de_notas), new CancelarEnvioListener(this));
        builder.setPositiveButton(getString(R.string.mb_tentar_novamente), new TentarNovamenteListener(this));
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public final void onBackPressed() {
        // Tells the caller the screen was left without a result. Only a granted discount returns
        // RESULT_OK.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    public final void mostrarDialogoCupons() {

        // The previous alert is closed first, so only one alert is on screen at a time.
        if (dialog != null) {
            dialog.dismiss();
        }

        // titulo and mensagemExtra are fields set by the last validation. Before the first
        // successful validation, titulo has not been assigned.
        String message = ticket.mensagem;

        // The extra text goes first, separated by a blank line. For example, extra "Invalid" and
        // ticket message "Total R$ 30" become "Invalid\n\nTotal R$ 30".
        if (mensagemExtra != null && !mensagemExtra.isEmpty()) {
            message = mensagemExtra + "\n\n" + message;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titulo);
        builder.setMessage(message);
        // The dialog cannot be dismissed without a choice: add another receipt, cancel, or
        // activate the discount.
        builder.setCancelable(false);
        builder.setNeutralButton(getString(R.string.mb_adicionar_novo_cupom_fiscal), new NovoCupomListener(this));
        // The activate button appears only after the server has released the discount for the
        // ticket.
        if (ticket.descontoLiberado) {
            builder.setPositiveButton(getString(R.string.mb_concluir_ativar_desconto), new AtivarDescontoListener(this));
        }

        builder.setNegativeButton(getString(R.string.mb_cancelar), new CancelarListener(this));
        dialog = builder.create();
        dialog.show();
    }
}
