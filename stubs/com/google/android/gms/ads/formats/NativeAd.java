/*
 * Stand-in for AdMob's NativeAd (an ad service is not rebuilt): its Image type.
 */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
