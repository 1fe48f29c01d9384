package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import br.com.ralratro.mbframeworkestacionamento.modelo.MBCupomEstacionamentoWPS;

import java.util.ArrayList;

/**
 * Lists the coupons passed in the "cuponsEstacionamento" argument by title. Tapping one hands it
 * to the host (a CupomSelectionListener) as request 1001 with RESULT_OK and the coupon in the
 * "cupom" extra, the result ListarCuponsEstacionamentoWPSActivity turns into its own.
 */
public class CuponsListFragment extends ListFragment {

    public ArrayList<MBCupomEstacionamentoWPS> cupons;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        cupons = requireArguments().getParcelableArrayList("cuponsEstacionamento");

        ArrayList<String> titulos = new ArrayList<>();
        for (MBCupomEstacionamentoWPS cupom : cupons) {
            titulos.add(cupom.getTitulo());
        }
        setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, titulos));
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        Intent data = new Intent();
        data.putExtra("cupom", cupons.get(position));
        ((CupomSelectionListener) requireActivity()).onActivityResult(1001, Activity.RESULT_OK, data);
    }
}
