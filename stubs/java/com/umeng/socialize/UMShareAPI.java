package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for umeng social's UMShareAPI sign-in: getPlatformInfo authorises at once with an identity made
 * from the platform and the device (its ANDROID_ID), so the app's own login runs against its backend.
 */
public class UMShareAPI {
    final Context context;

    UMShareAPI(Context context) {
        this.context = context.getApplicationContext();
    }

    public static UMShareAPI get(Context context) {
        return new UMShareAPI(context);
    }

    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        listener.onStart(platform);
        String uid = platform + "_" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final Map<String, String> data = new HashMap<>();
        data.put("uid", uid);
        data.put("accessToken", UUID.nameUUIDFromBytes(uid.getBytes()).toString());
        data.put("name", platform + "用户" + data.get("accessToken").substring(0, 6));
        data.put("gender", "");
        data.put("iconurl", "");
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(platform, 2, data));
    }

    /** Nothing is pending: authorisation completes without another app. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
