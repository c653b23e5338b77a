package tracking;

import android.util.Log;

import org.json.JSONObject;

/**
 * The app's single tracker. No analytics server can be had, so each call is recorded as one line
 * in the Android log under the tag "Tracker".
 */
public class Tracker {

    private static final String TAG = "Tracker";
    private static final Tracker instance = new Tracker();

    private Tracker() {
    }

    public static Tracker getInstance() {
        return instance;
    }

    public void track(String eventName, JSONObject properties) {
        Log.i(TAG, eventName + " " + properties);
    }

    public void sendProperties(JSONObject properties) {
        Log.i(TAG, "properties " + properties);
    }
}
