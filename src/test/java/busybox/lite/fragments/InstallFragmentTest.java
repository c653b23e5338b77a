/*
 * Robolectric tests of InstallFragment's buttons against a phone tree whose system/xbin sits under
 * the PHONE_ROOT environment variable, rebuilt before each test. A test counts the phone as rooted
 * by placing an su file there. The tests step through the SweetAlertDialog confirm and progress
 * dialogs and let the ShellCommandThread workers finish through joinCommands. They then check
 * xbin, the preferences, the ad dialog shown after an uninstall and the terminal launch. os.arch
 * is swapped only around the calls that build a worker.
 */
package busybox.lite.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import busybox.lite.MainActivity;
import busybox.lite.PurchaseIds;
import busybox.lite.R;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.busybox.ShellCommandThread;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstallFragmentTest {

    private final File xbin = new File(System.getenv("PHONE_ROOT"), "system/xbin");
    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Deleting the parent clears files a previous test left, so mkdirs must create xbin anew.
        new ProcessBuilder("rm", "-rf", xbin.getParent()).start().waitFor();
        assertTrue(xbin.mkdirs());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private void root() throws Exception {
        // createNewFile returns false if su already exists, which setUp rules out.
        assertTrue(new File(xbin, "su").createNewFile());
    }

    /** Runs the action on a phone of the given architecture, which picks the install's asset. */
    private static void onArch(String arch, Runnable action) {
        String hostArch = System.getProperty("os.arch");
        System.setProperty("os.arch", arch);
        try {
            action.run();
        } finally {
            // The host value comes back in finally, even if the action throws.
            System.setProperty("os.arch", hostArch);
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private SweetAlertDialog sweet() {
        // Runs posted work so that a dialog shown from a post is the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    private void pressConfirm(SweetAlertDialog dialog) {
        pressConfirm(dialog, "armv7l");
    }

    private void pressConfirm(SweetAlertDialog dialog, String arch) {
        // The confirm click builds the ShellCommandThread, whose constructor reads os.arch, so the
        // swap need only cover the click.
        onArch(arch, () -> dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, bounded, for the started install and remove commands to end. */
    @After
    public void joinCommands() throws InterruptedException {
        // Each worker gets up to 10 seconds; this also runs mid-test so that the shell is done
        // before results are read.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof ShellCommandThread)
                thread.join(10000);
    }

    @Test
    public void installOnRootedPhoneStepsThroughLabelsAndInstallsBusybox() throws Exception {
        root();
        click(R.id.btnInstall);
        SweetAlertDialog confirm = sweet();
        assertEquals("Install BusyBox?", confirm.getTitleText());
        pressConfirm(confirm);
        SweetAlertDialog progress = sweet();
        joinCommands();
        String[] labels = {"Checking system..", "Unpacking assets..", "Mounting system..",
                "Copying files..", "Finishing install.."};
        // The progress title steps through these labels 700 ms apart, and the result shows after
        // the last one.
        for (String label : labels) {
            assertEquals(label, progress.getTitleText());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        }
        assertEquals("Install successful", progress.getTitleText());
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, progress.getAlerType());
        pressConfirm(progress);
        assertEquals("Please donate", sweet().getTitleText());
        // A successful install stores reinstallCheck.
        assertTrue(prefs.getBoolean("reinstallCheck", false));
        assertTrue(new File(xbin, "busybox").canExecute());
        // ls exists as a symlink because busybox --install -s links each applet.
        assertTrue(Files.isSymbolicLink(new File(xbin, "ls").toPath()));
    }

    @Test
    public void installThatFailsShowsTheErrorNotSuccess() throws Exception {
        root();
        click(R.id.btnInstall);
        // riscv64 gives the prefix "RIS", which matches no asset, so the install fails and nothing
        // reaches xbin.
        pressConfirm(sweet(), "riscv64");
        SweetAlertDialog progress = sweet();
        joinCommands();
        // 3500 ms covers the five label steps of 700 ms each.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("Operation unsuccessful", progress.getTitleText());
        assertEquals(SweetAlertDialog.ERROR_TYPE, progress.getAlerType());
        pressConfirm(progress);
        // Confirming an error dialog closes it.
        assertFalse(progress.isShowing());
        assertFalse(new File(xbin, "busybox").exists());
    }

    @Test
    public void installTakesTheAssetOf64BitPhones() throws Exception {
        root();
        for (String arch : new String[] {"aarch64", "x86_64"}) {
            // Calling run() on the test thread works synchronously; delete returns true only if
            // the copy reached xbin.
            onArch(arch, () -> new ShellCommandThread(activity, "install").run());
            assertTrue(arch, new File(xbin, "busybox").delete());
        }
    }

    @Test
    public void withoutRootInstallAndUninstallShowTheErrorAndChangeNothing() throws Exception {
        // Without su, both actions end in the error dialog.
        for (int id : new int[] {R.id.btnInstall, R.id.btnUninstall}) {
            click(id);
            pressConfirm(sweet());
            SweetAlertDialog error = sweet();
            assertEquals("Operation unsuccessful", error.getTitleText());
            assertEquals(SweetAlertDialog.ERROR_TYPE, error.getAlerType());
            error.dismiss();
        }
        // No su file was created, so xbin stays fully empty.
        assertEquals(0, xbin.list().length);
        assertFalse(prefs.contains("reinstallCheck"));
    }

    private boolean uninstallShowsAd() throws Exception {
        click(R.id.btnUninstall);
        pressConfirm(sweet());
        SweetAlertDialog success = sweet();
        assertEquals("Uninstall successful", success.getTitleText());
        pressConfirm(success);
        Dialog latest = ShadowDialog.getLatestDialog();
        // Any dialog other than the success one that is still showing after confirm is the ad.
        return latest != success && latest.isShowing();
    }

    @Test
    public void uninstallRemovesBusyboxAndItsLinksAndShowsAdOnlyWhenAllowed() throws Exception {
        root();
        // A direct install gives the uninstall something to remove.
        onArch("armv7l", () -> new ShellCommandThread(activity, "install").run());
        assertTrue(new File(xbin, "ls").exists());
        SharedPreferences updater = activity.getSharedPreferences("Updater", 0);
        // "Yes" in the Updater preferences allows the ad.
        updater.edit().putString("showAds", "Yes").commit();

        assertTrue(uninstallShowsAd());
        ShadowDialog.getLatestDialog().dismiss();
        joinCommands();
        assertFalse(new File(xbin, "busybox").exists());
        // NOFOLLOW_LINKS checks the link itself; following it would report false as soon as
        // busybox, its target, is gone.
        assertFalse(Files.exists(new File(xbin, "ls").toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS));
        // Removal touches only busybox and its applet links, so su stays.
        assertTrue(new File(xbin, "su").exists());

        prefs.edit().putBoolean(PurchaseIds.purchasedState, true).commit();
        // A bought donation suppresses the ad.
        assertFalse(uninstallShowsAd());
        prefs.edit().putBoolean(PurchaseIds.purchasedState, false).commit();
        updater.edit().putString("showAds", "yes").commit();
        // The lowercase "yes" shows no ad, so the check is case-sensitive.
        assertFalse(uninstallShowsAd());
        // Closing the first ad loaded the next one.
        updater.edit().putString("showAds", "Yes").commit();
        assertTrue(uninstallShowsAd());
    }

    @Test
    public void shellOpensTerminalInTheAppFolder() {
        click(R.id.btnBusyBoxShell);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("jackpal.androidterm.RUN_SCRIPT", started.getAction());
        String command = started.getStringExtra("jackpal.androidterm.iInitialCommand");
        // The terminal starts in the app's data folder, with that folder appended to PATH.
        assertTrue(command, command.startsWith("cd /data/data/busybox.lite/ ; PATH=$PATH:/data/data/busybox.lite/;"));
    }

    @Test
    public void shellWithoutTerminalPromptsForStoreAndFallsBackToWeb() {
        // With checks on, starting an activity that nothing resolves throws, so the missing
        // terminal is noticed.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.browser", "org.browser.Browser");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        // The browser handles https views, so the web fallback can start while the store app
        // cannot.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);

        click(R.id.btnBusyBoxShell);
        assertEquals("Please install \"Terminal Emulator\" first for using Command line!",
                ShadowToast.getTextOfLatestToast());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.ksharkapps.androidterminal",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // Only the web page was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
