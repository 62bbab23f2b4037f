/*
 * Stand-in for AdMob's AdListener (an ad service is not rebuilt): told when an ad fails to load
 * or is closed.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
