package busybox.lite.billing.ui;

import android.app.Activity;
import android.os.Bundle;

import billing.PlayBilling;

/**
 * Buys the sku of the "sku" extra and hands back RESULT_OK when bought, RESULT_CANCELED otherwise.
 */
public class PurchaseSKUActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean bought = PlayBilling.purchase(getIntent().getStringExtra("sku"));
        setResult(bought ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
