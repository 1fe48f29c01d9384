/*
 * Shows a parking-discount promotion taken from intent extras and lets the user attach fiscal
 * receipt codes, typed or scanned, to a parking ticket, then sends the ticket with its whole
 * receipt list to a remote query. exibirPromocao routes each request: a null code reopens the
 * receipt dialog, an empty code opens the scanner, and any other code goes to addCupomAndConsult,
 * which appends it and calls validarCupomFiscal. The query answers through onConsultaSucesso or
 * onConsultaErro; each logs analytics, sends a tracking event when a tracking id is set, and shows
 * a dialog. The callbacks share the fields ticket, promocao, progressDialog, alertDialog,
 * dialogTitle and dialogMessage. Most methods read ticket and promocao, so carregarTicket must
 * have loaded them first.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.ralratro.mbframeworkestacionamento.barcode.BarcodeResult;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConsultaCupomTask;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConsultaListener;
import br.com.ralratro.mbframeworkestacionamento.conexao.EventoTrackingTask;
import br.com.ralratro.mbframeworkestacionamento.modelo.CupomFiscal;
import br.com.ralratro.mbframeworkestacionamento.modelo.PromocaoEstacionamentoLinkc;
import br.com.ralratro.mbframeworkestacionamento.modelo.Ticket;
import br.com.ralratro.mbframeworkestacionamento.util.AnalyticsHelper;
import br.com.ralratro.mbframeworkestacionamento.util.AnalyticsUtil;
import br.com.ralratro.mbframeworkestacionamento.util.EventoBuilder;

import java.util.ArrayList;

public class PromocaoEstacionamentoLinkcActivity extends PromocaoEstacionamentoActivity implements ConsultaListener
{
   /**
    * Loaded from the intent by carregarTicket; its title and id feed the analytics calls and it is
    * copied onto every queried ticket.
    */
   public PromocaoEstacionamentoLinkc promocao;
   /**
    * Replaced by a new task on each validarCupomFiscal call, so it holds only the latest query.
    */
   public ConsultaCupomTask consultaTask;
   /**
    * The ticket whose receipts are being collected; onConsultaSucesso swaps in the queried ticket
    * only on the paths that end in showCupomDialog.
    */
   public Ticket ticket;
   /**
    * The most recently shown dialog of any kind; showCupomDialog dismisses it first so two dialogs
    * never stack.
    */
   public AlertDialog alertDialog;
   /**
    * Set by onConsultaSucesso and read by showCupomDialog; a null or empty message leaves the
    * dialog with a title only.
    */
   public String dialogTitle;
   /**
    * Holds the invalid receipt's message when the last scanned receipt failed, and null otherwise.
    */
   public String dialogMessage;
   
   @Override
   public final void exibirPromocao(final String codigoCupom)
   {
      // Any pending progress dialog is closed first, because each branch either shows another
      // dialog or leaves the screen.
      if (progressDialog != null && progressDialog.isShowing())
      {
         progressDialog.dismiss();
      }
      
      if (codigoCupom == null)
      {
         // With no receipts yet there is nothing to list, so a null code then does nothing.
         if (ticket.cupons != null && !ticket.cupons.isEmpty())
         {
            showCupomDialog();
         }
      }
      else if (codigoCupom.isEmpty())
      {
         Intent intent = new Intent(this, BarcodeActivity.class);
         intent.putExtra("AutoFocus", true);
         intent.putExtra("UseFlash", false);
         intent.putExtra("BarcodeFormat", 256);
         intent.putExtra("BarcodeMessage", getString(R.string.mb_aponte_camera_qr_code_cupom_fiscal));
         // Request code 1 is the only case onActivityResult handles, so the scanner result returns
         // there.
         startActivityForResult(intent, 1);
      }
      else
      {
         addCupomAndConsult(codigoCupom);
      }
   }
   
   @Override
   public final String getCodigoNotaFiscal()
   {
      if (MBFrameworkEstacionamento.getInstance(this).getLinkcListener() != null)
      {
         
         return MBFrameworkEstacionamento.getInstance(this)
            .getLinkcListener()
            .envioNotaFiscal(
               PromocaoEstacionamentoLinkcActivity.this,
               ticket.numero,
               MBFrameworkEstacionamento.getInstance(this).getMBGaragemLinkc().getNomeGaragem(),
               ticket.promocao.getIdPromocao());
      }
      else
      {
         // Without a registered listener there is no fiscal note code to give.
         return null;
      }
   }
   
   @Override
   public final void carregarTicket()
   {
      Intent intent = getIntent();
      if (intent != null)
      {
         promocao = intent.getParcelableExtra("promocaoEstacionamentoLinkc");
         ticket = intent.getParcelableExtra("ticketLinkc");
         if (ticket != null)
         {
            // The ticket keeps a reference to the promotion so getCodigoNotaFiscal can read its id
            // from the ticket.
            ticket.promocao = promocao;
         }
         if (promocao != null)
         {
            View view = findViewById(R.id.promocao_estacionamento_wrapper_img);
            // The image wrapper is always hidden for this promotion type.
            view.setVisibility(View.GONE);
            
            TextView textView = findViewById(R.id.promocao_estacionamento_titulo);
            textView.setText(promocao.getTitulo());
            
            // The description is shown only when it has text; otherwise the details view keeps its
            // layout visibility.
            if (!TextUtils.isEmpty(promocao.getDescricao()))
            {
               textView = findViewById(R.id.promocao_estacionamento_detalhes);
               textView.setText(promocao.getDescricao());
               textView.setVisibility(View.VISIBLE);
            }
            
            Button button = findViewById(R.id.promocao_estacionamento_bt_enviar_cupons);
            button.setOnClickListener(new EnviarCuponsClickListener(this));
            button.setVisibility(View.VISIBLE);
            
            // The rules link and button are revealed only when the promotion has rules text.
            if (!TextUtils.isEmpty(promocao.getRegulamento()))
            {
               View linkRegulamento = findViewById(R.id.promocao_estacionamento_wrapper_regulamento);
               
               Button botaoRegulamento = findViewById(R.id.promocao_estacionamento_bt_regulamento);
               botaoRegulamento.setOnClickListener(new RegulamentoClickListener(this));
               botaoRegulamento.setVisibility(View.VISIBLE);
               
               linkRegulamento.setVisibility(View.VISIBLE);
            }
         }
      }
   }
   
   public final void validarCupomFiscal()
   {
      // Exibe o progresso enquanto os cupons sao validados
      progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);
      progressDialog.setMessage(getString(R.string.mb_aguarde_validando_cupom_fiscal));
      progressDialog.setIndeterminate(true);
      progressDialog.setCancelable(true);
      // Cancelling by back or outside touch is routed to ProgressCancelListener instead of only
      // dismissing.
      progressDialog.setOnCancelListener(new ProgressCancelListener(this));
      progressDialog.show();
      
      consultaTask =
         new ConsultaCupomTask(this, this, ticket.numero, ticket.getDadosConsulta(), ticket.cupons);
      consultaTask.executar();
   }
   
   @Override
   public final void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
      
      switch (requestCode)
      {
         case 1:
         {
            if (resultCode == RESULT_OK && data != null)
            {
               BarcodeResult resultadoBarcode = data.getParcelableExtra("Barcode");
               // The scanned value is stripped of any U+FEFF byte order mark characters before
               // being used as the receipt code.
               String codigoCupom = resultadoBarcode.valor.replace("\ufeff", "");
               
               addCupomAndConsult(codigoCupom);
            }
            else
            {
               // When the scan is cancelled or returns no data, the receipt list is reopened if
               // receipts exist, so the user is not left with no dialog.
               if (ticket.cupons != null && !ticket.cupons.isEmpty())
               {
                  showCupomDialog();
               }
            }
            break;
         }
      }
   }
   
   @Override
   public final void onBackPressed()
   {
      // Marks the result as cancelled before the activity closes so the caller can tell the flow
      // was abandoned.
      setResult(RESULT_CANCELED);
      super.onBackPressed();
   }
   
   @Override
   public final void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
   }
   
   @Override
   public final void onDestroy()
   {
      super.onDestroy();
   }
   
   public final void showCupomDialog()
   {
      if (alertDialog != null)
      {
         alertDialog.dismiss();
      }
      
      AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
      alertBuilder.setTitle(dialogTitle);
      if (dialogMessage != null && !dialogMessage.isEmpty())
      {
         alertBuilder.setMessage(dialogMessage);
      }
      alertBuilder.setCancelable(false);
      // Adding another receipt is always offered, whatever the ticket state.
      alertBuilder.setNeutralButton(
         getString(R.string.mb_adicionar_novo_cupom_fiscal), new AdicionarCupomListener(this));
      // The confirm-discount button appears only when the last query marked the discount as
      // available.
      if (ticket.descontoDisponivel)
      {
         alertBuilder.setPositiveButton(
            getString(R.string.mb_concluir_ativar_desconto), new ConcluirDescontoListener(this));
      }
      alertBuilder.setNegativeButton(getString(R.string.mb_cancelar), new CancelarDialogListener(this));
      
      alertDialog = alertBuilder.create();
      alertDialog.show();
   }
   
   @Override
   public final void onConsultaErro(ConexaoRequest request)
   {
      if (isFinishing())
      {
         return;
      }
      
      if (progressDialog.isShowing())
      {
         progressDialog.dismiss();
      }
      
      AnalyticsUtil.registrarEvento(this,
         AnalyticsUtil.criarEventoConsulta(R.string.mb_fb_cat_desconto_estacionamento,
            R.string.mb_fb_item_tipo_desconto_simples,
            this,
            ticket.numero,
            String.valueOf(promocao.getIdPromocao()),
            false));
      
      AnalyticsHelper.registrarEvento(this,
         getString(R.string.mb_ga_promocao),
         getString(R.string.mb_ga_erro_ao_consultar_desconto_simples),
         request.erro.getMensagem(),
         ticket.numero,
         "",
         MBFrameworkEstacionamento.getInstance(this).getPlaca(),
         "" + promocao.getIdPromocao());
      // Chooses the text shown: the generic connection error by default, the server message for
      // codes -422 and -1003, and with a tracking id set any non-empty server message. For
      // example, code 500 with message "X" shows "X" only when tracking is on, and the generic
      // text otherwise.
      String message = getString(R.string.mb_erro_conexao_inesperado);
      if (request.erro.codigo == -422 || request.erro.codigo == -1003)
      {
         message = request.erro.getMensagem();
      }
      //Tracking Envio de nota
      if (MBFrameworkEstacionamento.getInstance(this).getTrackingId() != null && !MBFrameworkEstacionamento
         .getInstance(this).getTrackingId().isEmpty())
      {
         if (!request.erro.getMensagem().equalsIgnoreCase(""))
         {
            message = request.erro.getMensagem();
         }
         // The tracking event is flagged as a failure and carries the same message the user sees
         // plus the request's error code.
         EventoTrackingTask tracking = new EventoTrackingTask(this,
            request,
            "consulta_ticket",
            MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(),
            ticket.numero + "");
         tracking.falha = true;
         tracking.mensagem = message;
         tracking.errorCode = request.getCodigoErro();
         tracking.executar();
      }
      
      // Offers retry or cancel; the receipt list is left as it was, so a retry can send the same
      // receipts again.
      AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
      alertBuilder.setTitle("");
      alertBuilder.setMessage(message);
      alertBuilder.setNegativeButton(
         getString(R.string.mb_cancelar_envio_de_notas), new CancelarEnvioListener(this));
      alertBuilder.setPositiveButton(
         getString(R.string.mb_tentar_novamente), new TentarNovamenteListener(this));
      
      alertDialog = alertBuilder.create();
      alertDialog.show();
   }
   
   @Override
   public final void onConsultaSucesso(ConexaoRequest request)
   {
      if (isFinishing())
      {
         return;
      }
      
      if (progressDialog.isShowing())
      {
         progressDialog.dismiss();
      }
      
      // The result is taken to be a Ticket; the promotion is attached because the server result is
      // not assumed to carry it.
      Ticket ticketConsultado = (Ticket) request.resultado;
      ticketConsultado.promocao = promocao;
      
      AnalyticsUtil.registrarEvento(this,
         AnalyticsUtil.criarEventoConsulta(R.string.mb_fb_cat_desconto_estacionamento,
            R.string.mb_fb_item_tipo_nota_fiscal,
            this,
            ticket.numero,
            String.valueOf(ticketConsultado.promocao.getIdPromocao()),
            true));
      
      AnalyticsHelper.registrarEvento(this,
         getString(R.string.mb_ga_promocao),
         getString(R.string.mb_ga_desconto_cupom_fiscal_consultado_com_sucesso),
         promocao.getTitulo(),
         ticket.numero,
         "",
         MBFrameworkEstacionamento.getInstance(this).getPlaca(),
         "" + promocao.getIdPromocao());
      
      // Verifica se o cupom esta valido
      
      dialogTitle = getString(R.string.mb_cupom_fiscal_lido_sucesso);
      dialogMessage = null;
      
      // The last receipt is the one just added by addCupomAndConsult, so it is checked before the
      // earlier ones.
      if (ticketConsultado.cupons != null && !ticketConsultado.cupons.isEmpty())
      {
         if (ticketConsultado.cupons.get(ticketConsultado.cupons.size() - 1) != null
            && !ticketConsultado.cupons.get(ticketConsultado.cupons.size() - 1).valido)
         {
            // O ultimo cupom lido e invalido: exibe a mensagem dele e o remove da lista
            dialogTitle = getString(R.string.mb_cupom_fiscal_invalido);
            dialogMessage = ticketConsultado.cupons.get(ticketConsultado.cupons.size() - 1).mensagem;
            // With receipts A valid and B invalid, B is dropped, the ticket becomes [A], and the
            // dialog titled invalid shows B's message through the code after this block.
            ticketConsultado.cupons.remove(ticketConsultado.cupons.size() - 1);
         }
         else
         {
            // Reached only when the newest receipt is valid or null; the first invalid earlier
            // receipt stops the loop. With A invalid and B valid, A triggers this alert and
            // nothing else runs.
            for (CupomFiscal cupomFiscal : ticketConsultado.cupons)
            {
               if (!cupomFiscal.valido)
               {
                  String message = getString(R.string.mb_cupom_fiscal_anterior_invalido_sem_valor);
                  if (MBFrameworkEstacionamento.getInstance(this).getTrackingId() != null
                     && !MBFrameworkEstacionamento.getInstance(this).getTrackingId().isEmpty())
                  {
                     // With tracking enabled, a non-empty server message replaces the default text
                     // for both the dialog and the tracking event.
                     if (!request.erro.getMensagem().equalsIgnoreCase(""))
                     {
                        message = request.erro.getMensagem();
                     }
                     EventoTrackingTask tracking = new EventoTrackingTask(this,
                        request,
                        "consulta_ticket",
                        MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(),
                        ticketConsultado.numero + "");
                     tracking.falha = true;
                     tracking.mensagem = message;
                     tracking.errorCode = request.getCodigoErro();
                     tracking.executar();
                  }
                  String title = getString(R.string.mb_cupom_fiscal_invalido);
                  
                  AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                  alertBuilder.setTitle(title);
                  alertBuilder.setMessage(message);
                  alertBuilder.setPositiveButton(getString(R.string.mb_ok), new OkListener(this));
                  
                  alertDialog = alertBuilder.create();
                  alertDialog.show();
                  
                  // Returning here skips the ticket swap, so the local ticket keeps its own
                  // receipt list.
                  return;
               }
            }
         }
      }
      // Caso nao haja cupons e o desconto nao esteja disponivel, exibe um alerta
      else if (!ticketConsultado.descontoDisponivel)
      {
         AnalyticsUtil.registrarEvento(this,
            AnalyticsUtil.criarEventoConsulta(R.string.mb_fb_cat_desconto_estacionamento,
               R.string.mb_fb_item_tipo_desconto_nota_fiscal,
               this,
               ticket.numero,
               String.valueOf(promocao.getIdPromocao()),
               false));
         
         AnalyticsHelper.registrarEvento(this,
            getString(R.string.mb_ga_promocao),
            getString(R.string.mb_ga_erro_ao_consultar_desconto_cupom_fiscal),
            getString(R.string.mb_alerta_erro_ao_aplicar_desconto),
            ticket.numero,
            "",
            MBFrameworkEstacionamento.getInstance(this).getPlaca(),
            "" + promocao.getIdPromocao());
         String title = getString(R.string.mb_atencao);
         String message = getString(R.string.mb_alerta_erro_ao_aplicar_desconto);
         
         AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
         alertBuilder.setTitle(title);
         alertBuilder.setMessage(message);
         alertBuilder.setPositiveButton(getString(R.string.mb_ok), new OkListener(this));
         
         alertDialog = alertBuilder.create();
         alertDialog.show();
         
         //Tracking Envio de nota
         if (MBFrameworkEstacionamento.getInstance(this).getTrackingId() != null
            && !MBFrameworkEstacionamento.getInstance(this).getTrackingId().isEmpty())
         {
            // This tracking event carries no failure flag, unlike the error paths.
            EventoTrackingTask tracking = new EventoTrackingTask(this,
               request,
               "consulta_ticket",
               MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(),
               ticketConsultado.numero);
            tracking.executar();
         }
         return;
      }
      
      // The queried ticket, with any invalid last receipt already removed, becomes the state that
      // later queries and showCupomDialog read.
      ticket = ticketConsultado;
      showCupomDialog();
      
      //Tracking Envio de nota
      if (MBFrameworkEstacionamento.getInstance(this).getTrackingId() != null
         && !MBFrameworkEstacionamento.getInstance(this).getTrackingId().isEmpty())
      {
         EventoTrackingTask tracking = new EventoTrackingTask(this,
            request,
            "consulta_ticket",
            MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(),
            ticketConsultado.numero);
         tracking.executar();
      }
   }
   
   public final void addCupomAndConsult(String codigoCupom)
   {
      CupomFiscal cupomFiscal = new CupomFiscal();
      cupomFiscal.codigo = codigoCupom;
      
      // The list is created on the first receipt, so a ticket that arrives without one still
      // works.
      if (ticket.cupons == null)
      {
         ticket.cupons = new ArrayList<CupomFiscal>();
      }
      // Appended last, which is the position onConsultaSucesso checks.
      ticket.cupons.add(cupomFiscal);
      
      EventoBuilder evento = new EventoBuilder(R.string.mb_fb_cat_desconto_estacionamento,
         this,
         "consultar_item_iniciado")
         .comTipoItem(R.string.mb_fb_item_tipo_desconto_nota_fiscal)
         .comPromocao(String.valueOf(promocao.getIdPromocao()));
      // The ticket number is added to the event only when present.
      AnalyticsUtil.registrarEvento(this, ticket.numero != null ? evento.comTicket(ticket.numero) : evento);
      
      AnalyticsHelper.registrarEvento(this,
         getString(R.string.mb_ga_promocao),
         getString(R.string.mb_ga_consultar_desconto_cupom_fiscal),
         promocao.getTitulo(),
         ticket.numero,
         "",
         MBFrameworkEstacionamento.getInstance(this).getPlaca(),
         "" + promocao.getIdPromocao());
      
      validarCupomFiscal();
   }
}
