/*
 * Hands a purchase of the given sku to the navigator, which opens the purchase screen for it.
 */
package busybox.lite.billing;

import ui.ActivityNavigator;

public class PurchaseHelper {

    private final ActivityNavigator navigator;

    public PurchaseHelper(ActivityNavigator navigator) {
        this.navigator = navigator;
    }

    public void startPurchase(String sku) {
        navigator.openPurchaseActivity(sku);
    }
}
