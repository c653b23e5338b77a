/*
 * Gives the name of the first account of type com.google from AccountManager, and the versionName
 * this package has in the PackageManager, which throws NameNotFoundException if no package
 * matches.
 */
package util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfo {

    /** The name of the first Google account, or "" when there is none. */
    public static String getEmail(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0].name : "";
    }

    public static String getAppVersion(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }
}
