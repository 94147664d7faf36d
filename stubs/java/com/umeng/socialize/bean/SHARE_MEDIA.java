package com.umeng.socialize.bean;

/** Stand-in for umeng social's bean.SHARE_MEDIA: the platforms the app names. */
public enum SHARE_MEDIA {
    QQ, WEIXIN, WEIXIN_CIRCLE, QZONE, SINA, SMS, EMAIL
}
