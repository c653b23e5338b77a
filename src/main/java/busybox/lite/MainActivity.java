/*
 * Sets up the main screen as a pager with one install tab, keeps a PurchaseHelper that opens
 * purchase screens through an ActivityNavigator on this activity, and logs the launch. When a
 * purchase screen finishes, onActivityResult turns its outcome into a stored purchased flag, a
 * tracked event and a toast.
 */
package busybox.lite;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import analytics.AnalyticsEvents;

import busybox.lite.billing.PurchaseHelper;
import busybox.lite.fragments.InstallFragment;

import tabs.FragmentTabAdapter;

import ui.ActivityNavigator;
import ui.ToastHelper;

public class MainActivity extends AppCompatActivity {

    private PurchaseHelper purchaseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FragmentTabAdapter adapter = new FragmentTabAdapter(getSupportFragmentManager());
        adapter.addFragment(new InstallFragment(), getString(R.string.tab_install));
        ((ViewPager) findViewById(R.id.pager)).setAdapter(adapter);

        purchaseHelper = new PurchaseHelper(new ActivityNavigator(this));
        AnalyticsEvents.trackAppLaunch(this);
    }

    public PurchaseHelper getPurchaseHelper() {
        return purchaseHelper;
    }

    /**
     * Request code 2012 carries the outcome of PurchaseSKUActivity: RESULT_OK means bought.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code are left to the superclass call above.
        if (requestCode != 2012)
            return;
        // Any code but RESULT_OK, including RESULT_CANCELED from backing out, is handled as a
        // failed donation.
        if (resultCode == RESULT_OK) {
            // commit writes the flag before returning, so a read right after sees true.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean(PurchaseIds.purchasedState, true).commit();
            AnalyticsEvents.trackDonationSuccessful(this);
            new ToastHelper(this).showMessage(getString(R.string.donation_successful));
        } else {
            AnalyticsEvents.trackDonationFailed(this);
            new ToastHelper(this).showMessage(getString(R.string.donation_failed));
        }
    }
}
