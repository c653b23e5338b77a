package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads listener: told when the shown ad is closed. */
public abstract class AdListener {

    public void onAdClosed() {
    }
}
