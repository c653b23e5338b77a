/*
 * Drives a donation end to end under Robolectric. A button on MainActivity starts
 * PurchaseSKUActivity for request 2012 with a sku, that screen finishes at once with a result, and
 * the result is fed back to MainActivity's onActivityResult. PlayBilling.setPaid picks the
 * outcome, and each test then checks the tracked events, the purchased flag in the default
 * preferences and the toast.
 */
package busybox.lite.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import billing.PlayBilling;

import busybox.lite.MainActivity;
import busybox.lite.PurchaseIds;
import busybox.lite.R;
import busybox.lite.billing.ui.PurchaseSKUActivity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @After
    public void unpaid() {
        // The paid flag is static and outlives a test, so it is set back to unpaid after each one.
        PlayBilling.setPaid(false);
    }

    /** Taps a purchase button and hands the purchase screen's outcome back to MainActivity. */
    private MainActivity purchase(int button, String sku) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PurchaseSKUActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(sku, request.intent.getStringExtra("sku"));
        // MainActivity only handles results that come back under this code.
        assertEquals(2012, request.requestCode);

        Activity screen = Robolectric.buildActivity(PurchaseSKUActivity.class, request.intent).setup().get();
        // PurchaseSKUActivity finishes in onCreate, so setup alone produces its result.
        assertTrue(screen.isFinishing());
        // receiveResult calls MainActivity's onActivityResult with the screen's result code and no
        // data.
        shadowOf(main).receiveResult(request.intent, shadowOf(screen).getResultCode(), null);
        return main;
    }

    private static List<String> tracked() {
        return ShadowLog.getLogsForTag("Tracker").stream().map(log -> log.msg).toList();
    }

    @Test
    public void unpaidDonationIsTrackedAsFailedAndKeepsAds() {
        MainActivity main = purchase(R.id.btnDonation, PurchaseIds.normalDonationSku);
        // btnDonation sends the normal sku and is tracked as type "Large"; btnSupport below sends
        // the medium sku and is tracked as "Small".
        assertTrue(tracked().stream().anyMatch(m -> m.startsWith("Donation click ") && m.contains("\"Donation type\":\"Large\"")));
        // The outcome event is second to last, leaving room for one line logged after it.
        assertTrue(tracked().get(tracked().size() - 2).startsWith("Donation Failed {"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean(PurchaseIds.purchasedState, false));
        assertEquals("The donation was not completed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paidSupportIsStoredAndTrackedAsSuccessful() {
        PlayBilling.setPaid(true);
        MainActivity main = purchase(R.id.btnSupport, PurchaseIds.donateMediumSku);
        assertTrue(tracked().stream().anyMatch(m -> m.startsWith("Donation click ") && m.contains("\"Donation type\":\"Small\"")));
        assertTrue(tracked().get(tracked().size() - 2).startsWith("Donation Successful {"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean(PurchaseIds.purchasedState, false));
        assertEquals("Thank you for your donation!", ShadowToast.getTextOfLatestToast());
    }
}
