/*
 * Stand-in for the Google Mobile Ads service, which can not be had here: only the members that
 * AdmobProvider calls. No ad is ever fetched or shown.
 */
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize SMART_BANNER = new AdSize();
}
