package br.com.ralratro.mbframeworkestacionamento;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Dialog that asks for the security code of the saved card before paying with it. The host
 * payment screen receives the typed code in onCodigoSegurancaConfirmado, or onDismissed when the
 * user gives up.
 */
public class SecurityCodeDialog extends DialogFragment {

    /**
     * Brand of the saved card, set before show(). American Express codes have 4 digits, the
     * others 3.
     */
    public String bandeira;

    /**
     * The code typed by the user, filled when the dialog is confirmed.
     */
    public String codigoSeguranca;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View conteudo = requireActivity().getLayoutInflater().inflate(R.layout.mb_dialog_codigo_seguranca, null);
        TextView mensagem = conteudo.findViewById(R.id.codigo_seguranca_dialog_mensagem);
        EditText campoCodigo = conteudo.findViewById(R.id.codigo_seguranca_dialog);

        mensagem.setText(getString(R.string.mb_pagamento_codigo_seguranca_mensagem, bandeira != null ? bandeira : ""));
        boolean amex = bandeira != null && (bandeira.equalsIgnoreCase("amex") || bandeira.equalsIgnoreCase("american express"));
        campoCodigo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(amex ? 4 : 3)});

        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.mb_pagamento_codigo_seguranca_titulo)
                .setView(conteudo)
                .setPositiveButton(R.string.mb_pagamento_bt_confirmar, (dialog, which) -> {
                    codigoSeguranca = campoCodigo.getText().toString();
                    ((BaseTicketActivity) getActivity()).onCodigoSegurancaConfirmado(this);
                })
                .setNegativeButton(R.string.mb_cancelar, (dialog, which) -> ((BaseTicketActivity) getActivity()).onDismissed())
                .create();
    }

    /**
     * Back or a touch outside the dialog counts as cancelling.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        ((BaseTicketActivity) getActivity()).onDismissed();
    }
}
