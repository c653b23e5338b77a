package com.busybox;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class BusyBoxInstaller {

    /**
     * Asks su for "id": true only when it answers as uid 0, false when su can't be started or
     * refuses.
     */
    public static boolean isRootAvailable(Context context) {
        try {
            Process su = ShellCommandThread.su("id");
            BufferedReader out = new BufferedReader(new InputStreamReader(su.getInputStream()));
            String answer = out.readLine();
            su.waitFor();
            return answer != null && answer.contains("uid=0");
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }
}
