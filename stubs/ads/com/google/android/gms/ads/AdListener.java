/*
 * Stand-in for the Google Mobile Ads service, which can not be had here: only the members that
 * AdmobProvider calls. No ad is ever fetched or shown.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
