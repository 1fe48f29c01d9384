package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;

/**
 * Host of CuponsListFragment. The fragment hands the chosen coupon back through the same result
 * path a coupon screen would use: request 1001, RESULT_OK and the coupon in the "cupom" extra.
 */
public interface CupomSelectionListener {

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
