/*
 * Drives the card payment wait screen for one ticket. onCreate reads the ticket and an optional
 * integration id from the intent, fills the ticket views and calls verificarPagamento. onResume
 * calls verificarPagamento again, and onPause undoes it by cancelling the timer. Results arrive in
 * onConsultaSucesso and onConsultaErro, which either move the flow on (id obtained, status 6
 * reached) or end it with a cancelled result and an error dialog. The field dialogo is shared by
 * the back confirmation and the error dialog, and both mostrarErro and the receipt step check it,
 * so only one dialog shows at a time.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoConsultarPagamentoNepos;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoVerificarPagamentoNepos;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConsultaListener;
import br.com.ralratro.mbframeworkestacionamento.conexao.EventoTrackingTask;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;
import br.com.ralratro.mbframeworkestacionamento.modelo.PagamentoNepos;
import br.com.ralratro.mbframeworkestacionamento.modelo.TicketNepos;
import br.com.ralratro.mbframeworkestacionamento.util.AnalyticsHelper;
import br.com.ralratro.mbframeworkestacionamento.util.AnalyticsUtil;
import br.com.ralratro.mbframeworkestacionamento.util.DateFormatUtils;
import br.com.ralratro.mbframeworkestacionamento.util.ExtratoLoader;
import br.com.ralratro.mbframeworkestacionamento.util.FormatadorMoeda;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.ParseException;

/**
 * Waits for a card payment on a ticket to be confirmed. With no integration id it first runs a
 * verification request to obtain one, sent again on the timer when it fails. With an id it polls
 * the payment on a timer until status 6, then saves it to the statement, notifies the listener
 * and opens the receipt. Both requests report back through onConsultaSucesso/onConsultaErro.
 */
public class ConfirmarPedidoNeposActivity extends BaseActivity implements ConsultaListener {

    public static final int CODIGO_INICIAL = 0;
    public TextView ticketNumberView;
    public TextView ticketEntryView;
    public TextView ticketTariffView;
    public ConexaoConsultarPagamentoNepos consultaConexao;
    public ConexaoVerificarPagamentoNepos verificacaoConexao;
    public TicketNepos ticket;
    public PagamentoNepos pagamento;
    /**
     * Null or empty means no id yet, which makes verificarPagamento send the verification request
     * instead of starting the poll timer.
     */
    public String identificacaoIntegracao;

    /**
     * Compared with 300 by verificarPagamento and onConsultaErro; once it reaches 300, the error
     * dialog is shown instead of the timer being started.
     */
    public int tentativas;
    /**
     * Created lazily and reused. It is cancelled on pause, on destroy and on every terminal
     * result, so no countdown outlives the flow.
     */
    public VerificacaoPagamentoTimer timer;
    /**
     * Holds whichever dialog was created last, back confirmation or error. Its isShowing state
     * blocks a second error dialog and stops the receipt from opening.
     */
    public AlertDialog dialogo;
    public ImageView poweredByView;

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mb_confirmar_pagamento_estacionamento_nepos);
        setTituloActionBar(R.string.mb_actionbar_pagamento);

        ticketNumberView = findViewById(R.id.pagamento_numero_ticket);
        ticketEntryView = findViewById(R.id.pagamento_entrada_ticket);
        ticketTariffView = findViewById(R.id.pagamento_tarifa_ticket);
        poweredByView = findViewById(R.id.poweredbyView);
        if (MBFrameworkEstacionamento.getInstance(this).deveEsconderPoweredBy()) {
            poweredByView.setVisibility(View.GONE);
        }

        if (getIntent() != null) {
            // The ticket parcel is required: its number, entry date and value are used right below
            // and in later requests and listener calls.
            ticket = getIntent().getExtras().getParcelable("ticketNepos");
            identificacaoIntegracao = getIntent().getStringExtra("identificacao_integracao");

            ticketNumberView.setText(ticket.numero);
            try {
                // An entry date that cannot be parsed leaves the field blank instead of failing
                // the screen.
                ticketEntryView.setText(DateFormatUtils.formatarData(ticket.dataEntrada));
            } catch (ParseException e) {
                ticketEntryView.setText("");
            }

            // The value arrives as text, for example "12.5", and is parsed to a double before
            // currency formatting.
            double valorTicket = Double.parseDouble(ticket.getValor());
            ticketTariffView.setText(FormatadorMoeda.formatar(valorTicket));

            // On first start this runs here and again in onResume. The second call cancels the
            // pending verification and resends it, or cancels and restarts the timer, so only one
            // of each is active.
            verificarPagamento();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Before the first poll result pagamento is null, so the label sent is the text "null".
        AnalyticsHelper.registrarTela(this,
                getString(R.string.mb_ga_aguardando_pagamento),
                "" + (pagamento != null ? pagamento.id : null),
                null
        );
        AnalyticsUtil.registrarTela(this,
                getString(R.string.mb_fb_sw_aguardando_pagamento)
        );

        // Restarts what onPause stopped: polling resumes with the known id, or verification is
        // sent again if no id was obtained.
        verificarPagamento();
    }

    @Override
    public final boolean onSupportNavigateUp() {
        // Same confirmation as onBackPressed. Returning false leaves the up action unhandled here,
        // so leaving depends on the dialog buttons' listeners.
        dialogo = new MaterialAlertDialogBuilder(ConfirmarPedidoNeposActivity.this)
                .setTitle(R.string.mb_titulo_atencao)
                .setMessage(R.string.mb_mensagem_voltar_de_pedido)
                .setCancelable(false)
                .setPositiveButton(R.string.mb_sim, new VoltarPedidoPositivoListener(this))
                .setNegativeButton(R.string.mb_nao, new VoltarPedidoNegativoListener(this))
                .setOnCancelListener(new VoltarPedidoCancelListener(this))
                .create();
        dialogo.show();
        return false;
    }

    @Override
    public final void onBackPressed() {
        // Does not call super, so back never closes the screen directly; the dialog's listeners
        // decide.
        dialogo = new MaterialAlertDialogBuilder(ConfirmarPedidoNeposActivity.this)
                .setTitle(R.string.mb_titulo_atencao)
                .setMessage(R.string.mb_mensagem_voltar_de_pedido)
                .setCancelable(false)
                .setPositiveButton(R.string.mb_sim, new VoltarPedidoPositivoListener(this))
                .setNegativeButton(R.string.mb_nao, new VoltarPedidoNegativoListener(this))
                .setOnCancelListener(new VoltarPedidoCancelListener(this))
                .create();
        dialogo.show();
    }

    @Override
    public final void onDestroy() {
        // Cancelling and clearing both requests keeps late responses away from this destroyed
        // activity. The dialog is dismissed before super so its window is not leaked.
        if (consultaConexao != null) {
            consultaConexao.cancelar();
            consultaConexao = null;
        }
        if (verificacaoConexao != null) {
            verificacaoConexao.cancelar();
            verificacaoConexao = null;
        }
        if (timer != null) {
            timer.cancel();
        }
        if (dialogo != null && dialogo.isShowing()) {
            dialogo.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // Only the timer stops here. A request already in flight can still answer, and the
        // isFinishing checks drop answers that arrive after finish.
        if (timer != null) {
            timer.cancel();
        }
        super.onPause();
    }

    @Override
    public final void onConsultaSucesso(ConexaoRequest conexao) {

        // A response arriving after finish is dropped, so no dialog, statement entry or second
        // receipt results from it.
        if (isFinishing()) {
            return;
        }

        if (conexao instanceof ConexaoVerificarPagamentoNepos) {
            // A filled transaction code means verification succeeded. The connection's integration
            // id is stored, and verificarPagamento then takes its polling branch.
            if (DateFormatUtils.estaPreenchido(((PagamentoNepos) conexao.resultado).codigoTransacao)) {
                identificacaoIntegracao = ((ConexaoVerificarPagamentoNepos) conexao).identificacaoIntegracao;
                verificarPagamento();
            } else {
                // An empty code ends the flow: polling stops, the listener is notified with a null
                // error code, the failure is recorded in both analytics calls and the tracking
                // event, RESULT_CANCELED is set and the error is shown.
                if (timer != null) {
                    timer.cancel();
                }
                if (MBFrameworkEstacionamento.getInstance(ConfirmarPedidoNeposActivity.this).getNeposListener() != null) {
                    MBFrameworkEstacionamento.getInstance(ConfirmarPedidoNeposActivity.this).getNeposListener().erroAoRealizarPagamentoNepos(ticket.numero,
                            getString(R.string.mb_erro_ao_verificar_pagamento), null, MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao);
                }

                AnalyticsUtil.registrarEvento(ConfirmarPedidoNeposActivity.this, AnalyticsUtil.criarEventoTicket(ConfirmarPedidoNeposActivity.this, R.string.mb_fb_cat_estacionamento, false, ticket.numero));
                AnalyticsHelper.registrarEvento(this,
                        getString(R.string.mb_ga_pagar_estacionamento),
                        getString(R.string.mb_ga_erro_ao_pagar),
                        null,
                        "" + ticket.numero,
                        null,
                        null,
                        null
                );

                String codigoCliente = MBFrameworkEstacionamento.getInstance(this).getCodigoCliente();

                // The event is flagged as a failure with the raw response attached before executar
                // sends it.
                EventoTrackingTask evento = new EventoTrackingTask(this, conexao, "pagamento_ticket", codigoCliente, pagamento != null ? pagamento.id : null);
                evento.falha = true;
                evento.mensagem = null;
                evento.resposta = conexao.getResposta();
                evento.executar();

                setResult(RESULT_CANCELED);

                mostrarErro(getString(R.string.mb_erro_ao_verificar_pagamento));
            }
        } else if (conexao instanceof ConexaoConsultarPagamentoNepos) {
            // Every poll answer replaces pagamento. tipoPagamento is forced to 1 before the
            // payment is saved or handed to the receipt.
            pagamento = ((PagamentoNepos) conexao.resultado);
            pagamento.tipoPagamento = 1;
            // status 6: pagamento concluido
            if (pagamento.status == 6) {
                // Any status other than 6 does nothing in this method; only 6 stops the timer and
                // completes the payment.
                if (timer != null) {
                    timer.cancel();
                }

                String codigoCliente = MBFrameworkEstacionamento.getInstance(this).getCodigoCliente();
                String agregadorIdEstacionamento = MBFrameworkEstacionamento.getInstance(this).getMBGaragemNepos().getAgregadorIdEstacionamento();
                // The listener, analytics and success tracking fire only when the statement save
                // returns true. The receipt below opens either way.
                if (ExtratoLoader.salvarPagamento(this, codigoCliente, agregadorIdEstacionamento, pagamento.codigoTransacao, pagamento.numeroTicket, pagamento.dataPagamento, pagamento.tipoPagamento)) {

                    if (MBFrameworkEstacionamento.getInstance(this).getNeposListener() != null) {
                        MBFrameworkEstacionamento.getInstance(this).getNeposListener().sucessoAoRealizarPagamentoNepos(
                                pagamento.id, pagamento.numeroTicket, pagamento.dataPagamento,
                                pagamento.valor, pagamento.codigoTransacao, pagamento.dataEntrada, pagamento.dataSaida,
                                MBFrameworkEstacionamento.getInstance(this).getMBGaragemNepos().getIdEstacionamento(),
                                MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao);
                    }

                    AnalyticsUtil.registrarEvento(ConfirmarPedidoNeposActivity.this, AnalyticsUtil.criarEventoTicket(ConfirmarPedidoNeposActivity.this, R.string.mb_fb_cat_estacionamento, true, pagamento.id));
                    AnalyticsHelper.registrarEvento(this,
                            getString(R.string.mb_ga_pagar_estacionamento),
                            getString(R.string.mb_ga_pagamento_realizado_com_sucesso),
                            null,
                            "" + pagamento.id,
                            null,
                            null,
                            null
                    );

                    new EventoTrackingTask(this, conexao, "pagamento_ticket", codigoCliente, pagamento != null ? pagamento.id : null).executar();
                }

                // If the back confirmation or an error dialog is open, the method returns without
                // opening the receipt or finishing, so the screen stays up.
                if (dialogo != null && dialogo.isShowing()) {
                    return;
                }

                Intent intent = new Intent(this, ReciboNeposActivity.class);
                intent.putExtra("recibo_nepos", pagamento);
                intent.putExtra("comprovante", true);
                startActivity(intent);
                // RESULT_OK is set before finish so the caller receives it.
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public final void onConsultaErro(ConexaoRequest conexao) {

        if (isFinishing()) {
            return;
        } else if (conexao instanceof ConexaoVerificarPagamentoNepos) {
            // A failed verification is sent again by the poll timer after its interval, within
            // the same limit of attempts.
            if (tentativas >= 300) {
                // Limit reached: only the error dialog is shown, with no listener call and no
                // result set.
                mostrarErro(getString(R.string.mb_erro_ao_verificar_pagamento));
            } else {
                if (timer == null) {
                    timer = new VerificacaoPagamentoTimer(this);
                }
                timer.start();
            }

        } else {
            // Codes 11, 12, 9, 7 and 4 end the flow. Any other poll error code passes through this
            // method with no action.
            if (conexao.erro.codigo == 11 || conexao.erro.codigo == 12 ||
                    conexao.erro.codigo == 9 || conexao.erro.codigo == 7 || conexao.erro.codigo == 4) {

                if (timer != null) {
                    timer.cancel();
                }

                String mensagemErro = getString(R.string.mb_erro_conexao_pagar_ticket);
                // Only 7, 9 and 4 get a specific reason inside mb_erro_transacao; 11 and 12 keep
                // the generic connection message. The listener also receives the code as text, for
                // example "7".
                switch (conexao.erro.codigo) {
                    case 7:
                        mensagemErro = getString(R.string.mb_erro_transacao, getString(R.string.mb_erro_transacao_negada));
                        break;

                    case 9:
                        mensagemErro = getString(R.string.mb_erro_transacao, getString(R.string.mb_erro_transacao_cancelada));
                        break;

                    case 4:
                        mensagemErro = getString(R.string.mb_erro_transacao, getString(R.string.mb_erro_transacao_expirada));
                        break;
                }

                if (MBFrameworkEstacionamento.getInstance(ConfirmarPedidoNeposActivity.this).getNeposListener() != null) {
                    MBFrameworkEstacionamento.getInstance(ConfirmarPedidoNeposActivity.this).getNeposListener().erroAoRealizarPagamentoNepos(ticket.numero,
                            mensagemErro, "" + conexao.erro.codigo, MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao);
                }

                AnalyticsUtil.registrarEvento(ConfirmarPedidoNeposActivity.this, AnalyticsUtil.criarEventoTicket(ConfirmarPedidoNeposActivity.this, R.string.mb_fb_cat_estacionamento, false, ticket.numero));
                AnalyticsHelper.registrarEvento(this,
                        getString(R.string.mb_ga_pagar_estacionamento),
                        getString(R.string.mb_ga_erro_ao_pagar),
                        null,
                        "" + ticket.numero,
                        null,
                        null,
                        null
                );

                String codigoCliente = MBFrameworkEstacionamento.getInstance(this).getCodigoCliente();

                // As on a failed verification, the tracking event carries the failure flag and the
                // response, and the result is set to cancelled before the dialog appears.
                EventoTrackingTask evento = new EventoTrackingTask(this, conexao, "pagamento_ticket", codigoCliente, pagamento != null ? pagamento.id : null);
                evento.falha = true;
                evento.mensagem = null;
                evento.resposta = conexao.getResposta();
                evento.executar();

                setResult(RESULT_CANCELED);

                mostrarErro(mensagemErro);
                return;
            }
        }
    }


    public final void mostrarErro(String texto) {
        // Keeps one dialog at a time: while any dialog held in dialogo is showing, this message is
        // dropped, not queued.
        if (dialogo != null && dialogo.isShowing()) {
            return;
        }

        // The dialog is not cancelable, so its OK listener is the only way out of the error.
        dialogo = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.mb_erro)
                .setMessage(texto)
                .setCancelable(false)
                .setPositiveButton(R.string.mb_ok, new ErroPedidoOkListener(this)).create();
        dialogo.show();
    }

    /**
     * Without an integration id this starts verification, cancelling one still pending. Otherwise
     * it restarts the poll timer, canceling first so only one countdown runs. It is called from
     * onCreate, onResume and after a successful verification.
     */
    public final void verificarPagamento() {
        // Checked on every call, because a successful verification fills the id between calls.
        if (identificacaoIntegracao == null || identificacaoIntegracao.isEmpty()) {
            if (verificacaoConexao != null) {
                verificacaoConexao.cancelar();
            }
            verificacaoConexao = new ConexaoVerificarPagamentoNepos(this, this, ticket.numero);
            verificacaoConexao.executar();
        } else {
            // An existing timer is cancelled before the limit check, so once the limit is reached
            // it stays stopped.
            if (timer == null) {
                timer = new VerificacaoPagamentoTimer(this);
            } else {
                timer.cancel();
            }

            // limite de tentativas de consulta do pagamento
            if (tentativas >= 300) {
                mostrarErro(getString(R.string.mb_erro_ao_verificar_pagamento));
            } else {
                timer.start();
            }
        }
    }

}
