package com.zhaocai.ad.sdk;

/** Stand-in for the Zhaocai ad SDK's ZhaoCaiSplashListener. */
public interface ZhaoCaiSplashListener {
    void onDismissed();

    void onFailed(int errorCode, String errorMessage);

    void onAdShown();

    void onAdClick();
}
