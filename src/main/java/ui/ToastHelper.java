/*
 * Shows text as long-duration toasts through a Context given once at construction, and each
 * showMessage call creates and shows a new Toast.
 */
package ui;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    private final Context context;

    public ToastHelper(Context context) {
        this.context = context;
    }

    public void showMessage(String message) {
        makeToast(message, Toast.LENGTH_LONG).show();
    }

    private Toast makeToast(String message, int duration) {
        return Toast.makeText(context, message, duration);
    }
}
