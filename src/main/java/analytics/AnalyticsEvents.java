/*
 * Builds named analytics events with JSON property objects and hands them to the shared Tracker
 * singleton. Install events go straight to Tracker.track with empty properties, while the other
 * public methods add event-specific keys such as Email, Donation type or Promo package and route
 * through sendEvent. sendEvent adds a timestamp and the app version before tracking, then calls
 * sendProperties. JSON errors are printed and swallowed, so each method still sends its event with
 * whatever keys were added.
 */
package analytics;

import util.AppInfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import tracking.Tracker;

public class AnalyticsEvents {

    private static SharedPreferences preferences;

    /**
     * Sent directly to Tracker rather than through sendEvent, so this event carries no timestamp
     * or app version.
     */
    public static void trackMarketInstall(Context context) {
        JSONObject extraInfo = new JSONObject();
        Tracker.getInstance().track("Market Install", extraInfo);
    }

    public static void trackNonMarketInstall(Context context) {
        JSONObject extraInfo = new JSONObject();
        Tracker.getInstance().track("Non Market Install", extraInfo);
    }

    public static void trackBuyPremiumClick(Context context) {
        JSONObject extraInfo = new JSONObject();
        // With org.json, putting a null value removes the key, so if getEmail returns null the
        // event is sent without an Email property instead of failing.
        try {
            extraInfo.put("Email", AppInfo.getEmail(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendEvent(context, "Buy Premium click", extraInfo);
    }

    public static void trackDonationClick(Context context, String donationType) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("Email", AppInfo.getEmail(context));
            extraInfo.put("Donation type", donationType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendEvent(context, "Donation click", extraInfo);
    }

    public static void trackDonationSuccessful(Context context) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("Email", AppInfo.getEmail(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendEvent(context, "Donation Successful", extraInfo);
    }

    public static void trackDonationFailed(Context context) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("Email", AppInfo.getEmail(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendEvent(context, "Donation Failed", extraInfo);
    }

    public static void trackPromoClick(Context context, String promoMessage) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("Promo package", promoMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendEvent(context, "Promo Click", extraInfo);
    }

    public static void trackPromoImpression(Context context, String promoMessage) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("Promo package", promoMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendEvent(context, "Promo Impression", extraInfo);
    }

    public static void trackAppLaunch(Context context) {
        JSONObject extraInfo = new JSONObject();
        sendEvent(context, "App Launch", extraInfo);
    }

    /**
     * Mutates the caller's extraInfo in place, and the timeStamp and App Version keys overwrite
     * any same-named key a caller already put there.
     */
    private static void sendEvent(Context context, String eventName, JSONObject extraInfo) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        JSONObject notificationData = new JSONObject();
        try {
            // Epoch milliseconds are stored as a decimal string, so 1234 ms becomes "1234" rather
            // than a JSON number.
            extraInfo.put("timeStamp", String.valueOf(System.currentTimeMillis()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Catches any Exception, not just JSONException, so a failure while reading the app
        // version still lets the event be tracked without the App Version key.
        try {
            extraInfo.put("App Version", AppInfo.getAppVersion(context));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Tracker.getInstance().track(eventName, extraInfo);
        Tracker.getInstance().sendProperties(notificationData);
    }
}
