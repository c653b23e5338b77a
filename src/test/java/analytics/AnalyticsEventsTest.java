/*
 * Checks, under Robolectric, that AnalyticsEvents calls become Tracker log lines carrying the
 * expected JSON fields.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsEventsTest {

    private static List<String> tracked() {
        // Messages logged under the Tracker tag, in order, across the whole test.
        return ShadowLog.getLogsForTag("Tracker").stream().map(log -> log.msg).toList();
    }

    @Test
    public void sentEventCarriesEmailTypeVersionAndTimeStamp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
        long before = System.currentTimeMillis();
        AnalyticsEvents.trackDonationClick(app, "Large");
        // A tracked event is followed by its own separate properties line; "Donation click " is 15
        // characters, the cut used below.
        assertEquals(List.of("Donation click ", "properties {}"),
                List.of(tracked().get(0).substring(0, 15), tracked().get(1)));
        JSONObject fields = new JSONObject(tracked().get(0).substring(15));
        assertEquals("user@example.com", fields.getString("Email"));
        assertEquals("Large", fields.getString("Donation type"));
        assertEquals("1.0", fields.getString("App Version"));
        // The time stamp is a string of milliseconds, so it must parse and be no earlier than the
        // call.
        assertTrue(Long.parseLong(fields.getString("timeStamp")) >= before);
    }

    @Test
    public void marketInstallIsTrackedWithNoFieldsAndNoEmailMeansEmpty() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AnalyticsEvents.trackMarketInstall(app);
        AnalyticsEvents.trackBuyPremiumClick(app);
        assertEquals("Market Install {}", tracked().get(0));
        // No Google account was added here, so Email falls back to the empty string.
        assertEquals("", new JSONObject(tracked().get(1).substring("Buy Premium click ".length())).getString("Email"));
        // Market Install logs only one line, since the second line is already the next event, so
        // the third comes after Buy Premium click.
        assertEquals(3, tracked().size());
    }
}
