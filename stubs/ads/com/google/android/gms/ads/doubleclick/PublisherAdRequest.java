/*
 * Stand-in for the Google Mobile Ads service, which can not be had here: only the members that
 * AdmobProvider calls. No ad is ever fetched or shown.
 */
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest {

    public static class Builder {

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
