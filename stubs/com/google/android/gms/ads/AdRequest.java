/* Stand-in for the Google Mobile Ads request (play-services-ads is served, but an ad service is not rebuilt here). */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
