/*
 * Installs or removes busybox in /system/xbin on a rooted phone, from a background thread. The
 * constructor picks the asset for the CPU from os.arch, and run dispatches on the command. install
 * copies that asset into the app's files folder, then runs one su session that remounts /system
 * writable, copies and links busybox, and remounts it read-only. su writes each command to the
 * shell as one line. succeeded is volatile so that another thread sees the install's result once
 * it is set.
 */
package com.busybox;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs "install" or "remove" of busybox in /system/xbin through one su session.
 */
public class ShellCommandThread extends Thread {

    private final Context context;
    private final String command;
    private final String asset;
    private volatile boolean succeeded;

    public ShellCommandThread(Context context, String command) {
        this.context = context;
        this.command = command;
        // The asset for this phone's architecture, chosen as InstallFragment.runShell does.
        String arch = System.getProperty("os.arch").substring(0, 3).toUpperCase();
        // For example, "aarch64" gives "AAR" and "x86_64" gives "X86"; any other three-letter
        // prefix leaves the asset empty.
        asset = arch.equals("ARM") || arch.equals("AAR") ? "arm/static/bin/busybox" : arch.equals("MIP")
                ? "mips/static/bin/busybox" : arch.equals("I68") || arch.equals("X86")
                ? "intel/static/bin/busybox" : "";
    }

    /** True once an install has ended with busybox copied and linked. */
    public boolean succeeded() {
        return succeeded;
    }

    @Override
    public void run() {
        try {
            // Any other command does nothing and leaves succeeded false.
            if (command.equals("install"))
                install();
            else if (command.equals("remove"))
                remove();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void install() throws IOException, InterruptedException {
        File busybox = new File(context.getFilesDir(), "busybox");
        try (InputStream in = context.getAssets().open(asset);
             OutputStream out = new FileOutputStream(busybox)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1)
                out.write(buf, 0, len);
        }
        // status=$? keeps the copy-and-link result so that the remount cannot replace it; exit
        // $status makes that result the process exit code, and only 0 counts as success.
        succeeded = su("mount -o remount,rw /system",
                "cp " + busybox + " /system/xbin/busybox && chmod 0755 /system/xbin/busybox"
                        + " && /system/xbin/busybox --install -s /system/xbin",
                "status=$?",
                "mount -o remount,ro /system",
                "exit $status").waitFor() == 0;
    }

    private void remove() throws IOException, InterruptedException {
        // The loop needs busybox --list, so the binary is removed only after its links, and only
        // symlinks are removed.
        su("mount -o remount,rw /system",
                "for i in $(/system/xbin/busybox --list); do"
                        + " [ -L /system/xbin/$i ] && rm /system/xbin/$i; done",
                "rm /system/xbin/busybox",
                "mount -o remount,ro /system").waitFor();
    }

    /** Starts su and hands it the commands, one a line, then closes its input. */
    static Process su(String... commands) throws IOException {
        Process su = Runtime.getRuntime().exec("su");
        // Closing the input ends the shell's stdin, so a session without an exit still finishes.
        try (DataOutputStream in = new DataOutputStream(su.getOutputStream())) {
            for (String line : commands)
                in.writeBytes(line + "\n");
        }
        return su;
    }
}
