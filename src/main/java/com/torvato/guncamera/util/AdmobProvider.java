/*
 * Keeps app-wide ad state in static fields: a banner loader and one shared interstitial that
 * loadPopup, preloadPopup and displayInterstitial all act on. adsEnabled gates every load and
 * display. loadPopup loads the interstitial and shows it once loaded through
 * InterstitialAdListener, while preloadPopup only loads it for a later displayInterstitial call.
 * isLoadingInProcess stops overlapping loads and drives the polling in displayInterstitial.
 */
package com.torvato.guncamera.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

public class AdmobProvider {
    public static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    public static final String AD_POPUP_UNIT_ID = "ca-app-pub-0000000000000000/1111111111";
    private static PublisherInterstitialAd interstitial;
    private static boolean adsEnabled = true;
    /**
     * When set, banner requests are marked as coming from this test device.
     */
    private static String testDeviceID = null;
    /**
     * Blocks a second interstitial load while one is pending. displayInterstitial clears it after
     * showing the ad, and a failed load clears it.
     */
    private static boolean isLoadingInProcess = false;
    private static boolean isPopupPreLoaded = false;

    /**
     * admobContainer must be the id of a LinearLayout in the activity, since the view is cast to
     * it; each call adds a new banner view.
     */
    public static void loadAdTo(final int admobContainer, Activity activity) {
        if (adsEnabled) {
            AdView adView = new AdView(activity);
            adView.setAdUnitId(AD_UNIT_ID);
            adView.setAdSize(AdSize.SMART_BANNER);

            LinearLayout lin = (LinearLayout) activity.findViewById(admobContainer);
            lin.addView(adView);

            AdRequest adRequest;
            if (testDeviceID != null) {
                adRequest = new AdRequest.Builder().addTestDevice(testDeviceID).build();
            } else {
                adRequest = new AdRequest.Builder().build();
            }
            adView.loadAd(adRequest);
        }
    }

    public static void loadPopup(Context context) {
        // Skipped while a load is pending, so rapid calls start only one request.
        if (adsEnabled && !isLoadingInProcess && !isPopupPreLoaded) {
            interstitial = new PublisherInterstitialAd(context);
            interstitial.setAdUnitId(AD_POPUP_UNIT_ID);
            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
            interstitial.setAdListener(new InterstitialAdListener());
            // The flag is raised before loadAd, so a call that arrives during the request is
            // turned away.
            isLoadingInProcess = true;
            interstitial.loadAd(adRequest);
        }
    }

    /**
     * Its listener only hears of a failed load, so the ad stays hidden until displayInterstitial is
     * called.
     */
    public static void preloadPopup(Context context) {
        if (adsEnabled && !isLoadingInProcess && !isPopupPreLoaded) {
            interstitial = new PublisherInterstitialAd(context);
            interstitial.setAdUnitId(AD_POPUP_UNIT_ID);
            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    isLoadingInProcess = false;
                }
            });
            isLoadingInProcess = true;
            interstitial.loadAd(adRequest);
        }
    }

    /**
     * Needs a prior loadPopup or preloadPopup, since interstitial is read without a null check.
     * While a load is pending, it polls every 500 ms until the ad is loaded or the load fails.
     */
    public static void displayInterstitial() {
        if (adsEnabled) {
            if (interstitial.isLoaded()) {
                interstitial.show();
                // Clearing the flag after showing lets the next loadPopup or preloadPopup start a
                // fresh request.
                isLoadingInProcess = false;
            } else {
                // If the ad is neither loaded nor loading, for example after a failed load cleared
                // the flag, nothing is shown and polling stops.
                if (isLoadingInProcess) {
                    DebugLogger.log("isLoadingInProcess");
                    // The Handler binds to the calling thread's looper, so this must run on a
                    // thread that has one, such as the main thread.
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DebugLogger.log("schedule");
                            displayInterstitial();
                        }
                    }, 500);
                }
            }
        }
    }

    /**
     * Shows the interstitial ad as soon as it is loaded
     */
    private static class InterstitialAdListener extends AdListener {
        @Override
        public void onAdLoaded() {
            // Shows the ad straight away, which also clears isLoadingInProcess.
            displayInterstitial();
        }

        @Override
        public void onAdClosed() {
        }

        @Override
        public void onAdLeftApplication() {
        }

        @Override
        public void onAdOpened() {
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            isLoadingInProcess = false;
        }
    }

    /**
     * Checks the live ad object rather than the isPopupPreLoaded field; returns false before any
     * load call.
     */
    public static boolean isPopupPreLoaded() {
        return interstitial != null && interstitial.isLoaded();
    }

    public static boolean isAdsEnabled() {
        return adsEnabled;
    }

    /**
     * Turning ads off makes later load and display calls do nothing; banners already added stay in
     * place.
     */
    public static void setAdsEnabled(boolean adsEnabled) {
        AdmobProvider.adsEnabled = adsEnabled;
    }

    public static boolean isLoadingInProcess() {
        return isLoadingInProcess;
    }

    public static void setTestDeviceID(String testDeviceID) {
        AdmobProvider.testDeviceID = testDeviceID;
    }

    public static String getTestDeviceID() {
        return testDeviceID;
    }

}
