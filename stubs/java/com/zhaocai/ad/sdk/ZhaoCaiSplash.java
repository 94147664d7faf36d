package com.zhaocai.ad.sdk;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

/** Stand-in for the Zhaocai ad SDK's splash ad: no ad is served here, so loadAd reports that none came. */
public class ZhaoCaiSplash {
    ZhaoCaiSplashListener listener;

    public ZhaoCaiSplash(ViewGroup container, AdConfiguration configuration, long delayMillis) {
    }

    public void addListener(ZhaoCaiSplashListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> listener.onFailed(-1, "no ad"));
    }
}
