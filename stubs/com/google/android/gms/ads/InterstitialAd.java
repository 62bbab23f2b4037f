/*
 * Stand-in for AdMob's InterstitialAd (an ad service is not rebuilt): no ad ever fills, so a load
 * tells the listener, on the main looper, that it failed.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        AdListener.noFill(adListener);
    }

    /**
     * Always false here; show does nothing.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
