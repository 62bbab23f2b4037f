/*
 * Stand-in for AdMob's AdListener (an ad service is not rebuilt): told when an ad fails to load
 * or is closed.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class AdListener {
    /** No ad ever fills: tells listener so on the main looper, as every load of the stand-in does. */
    static void noFill(final AdListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null)
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        });
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
