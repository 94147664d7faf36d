package com.youth.banner.listener;

/** Stand-in for youth Banner 1.4's listener.OnBannerListener. */
public interface OnBannerListener {
    void OnBannerClick(int position);
}
