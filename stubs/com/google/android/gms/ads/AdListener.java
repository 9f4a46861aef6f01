/* Stand-in for the Google Mobile Ads listener (play-services-ads is served, but an ad service is not rebuilt here). */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
