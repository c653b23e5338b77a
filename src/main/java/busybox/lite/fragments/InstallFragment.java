/*
 * Shows a screen whose buttons install or remove BusyBox through a ShellCommandThread, open a
 * terminal using a BusyBox copied from assets, and start donation purchases on the host
 * MainActivity. onCreateView wires every button to onClick and loads both preference files, so the
 * other methods rely on it having run. Install and uninstall ask for confirmation, check for root,
 * start a thread and chain result dialogs; install waits on its thread through a repeating timer.
 * A reinstallCheck flag is then saved, and an interstitial ad may follow only for unpurchased
 * users with ads enabled.
 */
package busybox.lite.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import analytics.AnalyticsEvents;

import busybox.lite.MainActivity;
import busybox.lite.PurchaseIds;
import busybox.lite.R;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.busybox.BusyBoxInstaller;
import com.busybox.ShellCommandThread;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

@SuppressWarnings("all")
public class InstallFragment extends Fragment implements View.OnClickListener {

    /**
     * Default preferences: read for PurchaseIds.purchasedState to decide on ads and written with
     * the reinstallCheck flag; null until onCreateView runs.
     */
    SharedPreferences prefs;
    /**
     * Static, so showAd can be called without an instance; each onCreateView replaces it with a
     * new ad, so all instances share the latest one.
     */
    private static InterstitialAd interstitialAd;
    /**
     * App data directory where runShell writes the busybox binary and where the terminal command
     * creates its applet links.
     */
    private String dataDir = "/data/data/busybox.lite/";
    /**
     * Private "Updater" preferences; only the showAds string is read here.
     */
    private SharedPreferences updaterPrefs;

    public InstallFragment() {
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_install, container,
                false);

        rootView.findViewById(R.id.btnInstall)
                .setOnClickListener(this);

        rootView.findViewById(R.id.btnBusyBoxShell)
                .setOnClickListener(this);

        rootView.findViewById(R.id.btnUninstall)
                .setOnClickListener(this);

        rootView.findViewById(R.id.btnSupport)
                .setOnClickListener(this);

        rootView.findViewById(R.id.btnDonation)
                .setOnClickListener(this);

        // Both preference files are loaded here rather than in onAttach, so every handler below
        // assumes the view was created first.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        updaterPrefs = getActivity().getSharedPreferences("Updater", android.content.Context.MODE_PRIVATE);
        // A new ad starts loading each time the view is created.
        initAds();
        return rootView;
    }

    /**
     * Only the exact, case-sensitive value "Yes" enables ads; a missing key falls back to "No" and
     * gives false.
     */
    private boolean isAdsEnabled() {
        String showAds = updaterPrefs.getString("showAds", "No");
        if (showAds.equals("Yes"))
            return true;
        return false;
    }

    private void initAds() {
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad));
        // Reloading when an ad is closed lets a new ad load for the next showAd call, since a
        // shown interstitial is not shown again.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadAd();
            }
        });
        loadAd();
    }

    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Shows the ad only once it has finished loading; otherwise the call is skipped without any
     * message.
     */
    public static void showAd() {
        if (interstitialAd.isLoaded())
            interstitialAd.show();
    }

    /**
     * Asks before leaving the app; only the Yes button calls openMarket with the given package,
     * and No just closes the dialog.
     */
    public void promptPlayStoreInstall(final String packageName) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setTitle("Open App in Play Store");
        dialog.setMessage("The App is Not Installed, let's install it from Play store?");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                openMarket(packageName);
                dialogInterface.dismiss();

            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        dialog.show();
    }

    private void openMarket(String packageName) {
        try {
            // The market: scheme is tried first so the store app handles it; startActivity throws
            // when no app resolves it, which leads to the web link below.
            Intent market = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            startActivity(market);
        } catch (Exception e) {
            //If Google Play is not installed or opening the app in Play Store failed, open link in a browser
            Intent market = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            startActivity(market);
        }
    }

    /**
     * The remove thread starts only after Yes is pressed and root is found; otherwise an error
     * dialog is shown and nothing runs.
     */
    private void confirmUninstall() {
        SweetAlertDialog sDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
        sDialog.setTitleText(getActivity().getResources().getString(
                R.string.title_confirm_remove_dialog))
                .setContentText(getActivity().getResources().getString(
                        R.string.message_confirm_remove_dialog))
                .setCancelText(getActivity().getResources().getString(android.R.string.no))
                .setConfirmText(getActivity().getResources().getString(android.R.string.yes))
                .showCancelButton(true).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {

                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.cancel();
                    }
                }).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismissWithAnimation();
                if (BusyBoxInstaller.isRootAvailable(getActivity())) {

                    // The thread gets the application context rather than the activity, so it does
                    // not hold the screen while it runs.
                    new ShellCommandThread(getActivity()
                            .getApplicationContext(), "remove").start();
                    // This dialog appears as soon as the thread starts; it does not wait for the
                    // removal to finish or read its result.
                    SweetAlertDialog successDialog = new SweetAlertDialog(
                            getActivity(), SweetAlertDialog.SUCCESS_TYPE);
                    successDialog.setTitleText(getString(R.string.uninstall_successful))
                            .setContentText(getString(R.string.uninstall_success_text))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                    // An ad follows only for users with no recorded purchase and
                                    // with ads switched on in the updater preferences.
                                    if (!prefs
                                            .getBoolean(
                                                    PurchaseIds.purchasedState,
                                                    false) && isAdsEnabled()) {
                                        showAd();
                                    }
                                }
                            }).show();
                    // The flag is set to true right after the thread is launched, whether or not
                    // the success dialog is confirmed.
                    setReinstallCheck(true);
                } else {
                    SweetAlertDialog errorDialog = new SweetAlertDialog(
                            getActivity(), SweetAlertDialog.ERROR_TYPE);
                    errorDialog.setTitleText(getString(R.string.operation_unsuccessful))
                            .setContentText(getString(R.string.operation_unsuccessful_text))
                            .show();
                }
            }
        }).show();
    }

    /**
     * Unlike uninstall, the result dialog here waits for the install thread, polled by the timer
     * below, and reports its succeeded() value.
     */
    private void confirmInstall() {
        SweetAlertDialog sDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
        sDialog.setTitleText(getActivity().getResources().getString(
                R.string.title_confirm_install_dialog))
                .setContentText(getActivity().getResources().getString(
                        R.string.message_confirm_install_dialog))
                .setCancelText(getActivity().getResources().getString(android.R.string.no))
                .setConfirmText(getActivity().getResources().getString(android.R.string.yes))
                .showCancelButton(true).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {

                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.cancel();
                    }
                }).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismissWithAnimation();
                // Root is checked only after Yes; without it the error dialog below is shown and
                // no thread starts.
                if (BusyBoxInstaller.isRootAvailable(getActivity())) {
                    final ShellCommandThread installThread = new ShellCommandThread(getActivity()
                            .getApplicationContext(), "install");
                    installThread.start();
                    // One dialog is reused through every stage: the progress labels, then
                    // changeAlertType turns it into the error or success form.
                    final SweetAlertDialog pDialog = new SweetAlertDialog(
                            getActivity(), SweetAlertDialog.PROGRESS_TYPE);
                    pDialog.setTitleText("Installing busybox..");
                    pDialog.show();
                    // Not cancelable, so the back button cannot hide the dialog before the result
                    // is shown.
                    pDialog.setCancelable(false);
                    // The progress labels follow this timer, not the install thread. With 3500 ms
                    // total and 700 ms ticks, onTick fires up to five times, then onFinish shows
                    // the result about 3.5 s after the thread started, or once it ends if later.
                    new CountDownTimer(3500, 700) {
                        // Starts at -1 so the first onTick raises it to 0 and shows the case 0
                        // label. After a restart it keeps counting, for example 5, 6, 7, which
                        // matches no case, so the last label stays.
                        int tick = -1;

                        @Override
                        public void onTick(long millisUntilFinished) {
                            tick++;
                            switch (tick) {
                                case 0:
                                    pDialog.setTitleText("Checking system..")
                                            .getProgressHelper()
                                            .setBarColor(getResources()
                                                    .getColor(
                                                            R.color.blue_btn_bg_color));
                                    break;
                                case 1:
                                    pDialog.setTitleText("Unpacking assets..")
                                            .getProgressHelper()
                                            .setBarColor(getResources()
                                                    .getColor(
                                                            R.color.material_deep_teal_50));
                                    break;
                                case 2:
                                    pDialog.setTitleText("Mounting system..")
                                            .getProgressHelper()
                                            .setBarColor(getResources().getColor(
                                                    R.color.success_stroke_color));
                                    break;
                                case 3:
                                    pDialog.setTitleText("Copying files..")
                                            .getProgressHelper()
                                            .setBarColor(getResources().getColor(
                                                    R.color.warning_stroke_color));
                                    break;
                                case 4:
                                    pDialog.setTitleText("Finishing install..")
                                            .getProgressHelper()
                                            .setBarColor(getResources()
                                                    .getColor(
                                                            R.color.material_deep_teal_20));
                                    break;

                            }
                        }

                        @Override
                        public void onFinish() {
                            // While the thread works the timer runs again, past the last label.
                            if (installThread.isAlive()) {
                                start();
                                return;
                            }
                            // Returns the counter to its starting value once the thread has ended.
                            tick = -1;
                            // On failure the same dialog switches to the error style and no
                            // donation prompt follows.
                            if (!installThread.succeeded()) {
                                pDialog.setTitleText(getString(R.string.operation_unsuccessful))
                                        .setContentText(getString(R.string.operation_unsuccessful_text))
                                        .changeAlertType(SweetAlertDialog.ERROR_TYPE);
                                return;
                            }
                            // Success sets a confirm handler that closes this dialog and opens a
                            // donation prompt, whose OK button may then show an ad.
                            pDialog.setTitleText(
                                    getString(R.string.install_successful))
                                    .setContentText(getString(R.string.install_success_text))
                                    .setConfirmText(getString(android.R.string.ok))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                                        @Override
                                        public void onClick(SweetAlertDialog pDialog) {
                                            pDialog.dismissWithAnimation();
                                            // Built on getActivity() at click time, after the
                                            // install has ended.
                                            final SweetAlertDialog dialog = new SweetAlertDialog(
                                                    getActivity(),
                                                    SweetAlertDialog.CUSTOM_IMAGE_TYPE);
                                            dialog.setTitleText(getActivity().getResources()
                                                    .getString(R.string.please_donate))
                                                    .setCustomImage(getActivity().getResources().getDrawable(R.drawable.busybox))
                                                    .setContentText(getActivity().getResources().getString(R.string.message_after_install_conversion))
                                                    .setCancelText(getActivity().getResources().getString(android.R.string.cancel))
                                                    .setConfirmText(getActivity().getResources().getString(android.R.string.ok))
                                                    .showCancelButton(true).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {

                                                @Override
                                                public void onClick(SweetAlertDialog sDialog) {
                                                    sDialog.cancel();
                                                }
                                            }).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                                                @Override
                                                public void onClick(SweetAlertDialog sDialog) {
                                                    sDialog.dismissWithAnimation();
                                                    if (!prefs
                                                            .getBoolean(
                                                                    PurchaseIds.purchasedState,
                                                                    false) && isAdsEnabled()) {
                                                        showAd();
                                                    }
                                                }
                                            }).show();

                                        }
                                    }).changeAlertType(
                                    SweetAlertDialog.SUCCESS_TYPE);
                        }
                    }.start();
                    // Saved as soon as the install is launched, before the timer learns whether it
                    // succeeded.
                    setReinstallCheck(true);
                } else {
                    SweetAlertDialog errorDialog = new SweetAlertDialog(
                            getActivity(), SweetAlertDialog.ERROR_TYPE);
                    errorDialog.setTitleText(getString(R.string.operation_unsuccessful))
                            .setContentText(getString(R.string.operation_unsuccessful_text))
                            .show();
                }

            }
        }).show();
    }

    /**
     * Keeps the first three characters of os.arch in upper case. For example "armv7l" gives "ARM",
     * "i686" gives "I68" and so "X86", and "mips" gives "MIP" and so "MIPS". Any other prefix,
     * such as "RIS" of "riscv64", returns "", save the 64-bit "AAR" of "aarch64" (ARM) and "X86"
     * of "x86_64" (X86). An os.arch shorter than three characters throws
     * StringIndexOutOfBoundsException.
     */
    private String getArch() {
        String archPrefix = System.getProperty("os.arch").substring(0, 3).toUpperCase();

        String arch = "";
        if (archPrefix.equals("ARM"))
            arch = "ARM";
        else if (archPrefix.equals("MIP"))
            arch = "MIPS";
        else if (archPrefix.equals("I68"))
            arch = "X86";
        else if (archPrefix.equals("AAR"))
            arch = "ARM";
        else if (archPrefix.equals("X86"))
            arch = "X86";

        return arch;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the len bytes filled each
     * time; it neither flushes nor closes either stream, so the caller owns them.
     */
    private void copyStream(InputStream inputStream, OutputStream outputStream)
            throws IOException {
        byte buf[] = new byte[1024];
        int len;
        while ((len = inputStream.read(buf)) != -1) {
            outputStream.write(buf, 0, len);
        }

    }

    /**
     * Copies the BusyBox binary for this CPU from assets into dataDir, sets permissions through a
     * plain shell, then asks a terminal app to run a command that links every applet and starts
     * busybox. Each of the three steps catches its own errors and the next still runs.
     */
    public void runShell() throws InterruptedException {
        String asset = "";

        // getArch is evaluated again for each test; ARM and MIPS form one else-if chain and X86 is
        // a separate check, which cannot also match since getArch returns one value.
        if (getArch().equals("ARM")) {

            asset = "arm/static/bin/busybox";

        } else if (getArch().equals("MIPS")) {

            asset = "mips/static/bin/busybox";

        }

        if (getArch().equals("X86")) {
            asset = "intel/static/bin/busybox";
        }

        InputStream is = null;
        OutputStream os = null;
        try {
            is = getActivity().getAssets().open(asset);
            // Overwrites any busybox file already in dataDir.
            os = new FileOutputStream(dataDir + "busybox");
            copyStream(is, os);
            is.close();
            os.flush();
            os.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            // Closes the streams when the copy threw midway; on the normal path they were already
            // closed above.
            try {
                if (is != null)
                    is.close();
                if (os != null)
                    os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // A plain shell without su, so the commands run with the app's own permissions.
            Process process = Runtime.getRuntime().exec("/system/bin/sh");

            DataOutputStream shellInput = new DataOutputStream(process.getOutputStream());
            // dataDir gets 0777 and the binary 0755 so the terminal app, which runs as a different
            // Android user, can enter the directory and execute busybox.
            shellInput.writeBytes("chmod 0777 " + dataDir
                    + "; " + "chmod 0755 " + dataDir + "busybox;" + "\n");
            // exit ends the shell, so its output stream reaches end of file and the read loop
            // below can stop.
            shellInput.writeBytes("exit\n");
            shellInput.flush();

            BufferedReader in = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            char chars[] = new char[4096];
            StringBuffer output = new StringBuffer();
            int read;
            // Output is drained before waitFor so a full pipe cannot block the shell; the loop
            // stops when read returns -1 at end of stream.
            while ((read = in.read(chars)) > 0) {
                output.append(chars, 0, read);
            }
            in.close();

            // Can throw InterruptedException, which runShell passes on to onClick.
            process.waitFor();

        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // The RUN_SCRIPT action is handled by a separate terminal app; if none is installed,
            // startActivity throws and the catch below takes over.
            Intent i = new Intent("jackpal.androidterm.RUN_SCRIPT");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // In the terminal: enter dataDir, add it to PATH, make a symlink named after each
            // applet from busybox --list while hiding errors such as links that already exist,
            // delete bbconfig, list the folder and run busybox.
            i.putExtra("jackpal.androidterm.iInitialCommand",
                    "cd " + dataDir + " ; "
                            + "PATH=$PATH:" + dataDir
                            + "; for i in $(./busybox --list); do ./busybox ln -s ./busybox ./$i 2> /dev/null ; done ; "
                            + "rm bbconfig ; " + "ls ;  busybox ");
            startActivity(i);
        } catch (Exception e) {
            Toast.makeText(getActivity().getApplicationContext(),
                    "Please install \"Terminal Emulator\" first for using Command line!",
                    Toast.LENGTH_LONG).show();
            // Offers the store page of a terminal app by its package name.
            promptPlayStoreInstall("com.ksharkapps.androidterminal");
        }
    }

    /**
     * Requires the host activity to be MainActivity, since the cast throws otherwise; the purchase
     * flow belongs to its purchase helper.
     */
    public void openDonationPage() {
        ((MainActivity) getActivity()).getPurchaseHelper().startPurchase(PurchaseIds.normalDonationSku);
    }

    /**
     * Same flow as openDonationPage with a different SKU.
     */
    public void openSupportPage() {
        ((MainActivity) getActivity()).getPurchaseHelper().startPurchase(PurchaseIds.donateMediumSku);
    }

    @Override
    public void onClick(View v) {
        // Each of the five buttons registered in onCreateView maps to one case; the Donation
        // button is logged as "Large" and Support as "Small" before the purchase starts.
        switch (v.getId()) {
            case R.id.btnUninstall:
                confirmUninstall();
                break;
            case R.id.btnInstall:
                confirmInstall();
                break;
            case R.id.btnDonation:
                AnalyticsEvents.trackDonationClick(getActivity(), "Large");
                openDonationPage();
                break;
            case R.id.btnSupport:
                AnalyticsEvents.trackDonationClick(getActivity(), "Small");
                openSupportPage();
                break;
            case R.id.btnBusyBoxShell:
                // runShell runs on the UI thread, so this click waits until the shell process
                // finishes.
                try {
                    runShell();
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                break;
        }
    }

    /**
     * commit writes synchronously and returns only after the value is stored, unlike apply.
     */
    public void setReinstallCheck(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("reinstallCheck", value);
        editor.commit();
    }
}
