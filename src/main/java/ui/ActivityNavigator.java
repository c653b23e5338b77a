/*
 * Wraps one Activity and starts other screens from it: the main screen, or the purchase screen
 * with a product SKU passed as the "sku" extra.
 */
package ui;

import android.app.Activity;
import android.content.Intent;

import busybox.lite.MainActivity;
import busybox.lite.billing.ui.PurchaseSKUActivity;

public class ActivityNavigator {

    private final Activity activity;

    public ActivityNavigator(Activity activity) {
        this.activity = activity;
    }

    public void openMainActivity() {
        Intent mainActivityIntent = new Intent(activity, MainActivity.class);
        activity.startActivity(mainActivityIntent);
    }

    /**
     * The result comes back to the wrapped activity's onActivityResult, tagged with the request
     * code below.
     */
    public void openPurchaseActivity(String sku) {
        Intent purchaseIntent = new Intent(activity, PurchaseSKUActivity.class);
        purchaseIntent.putExtra("sku", sku);
        // request code for the purchase result
        activity.startActivityForResult(purchaseIntent, 2012);
    }
}
