package com.renmelio.ksgb.zwtd;

import android.app.Application;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.renmelio.ksgb.zwtd.epd.EpdDisplay;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;

import org.xutils.x;

public class KSApplication extends Application {
    private static KSApplication instance;

    /**
     * 1 for the build that adds source=weikanshuchangdu-majia to its requests.
     */
    public static int platformIndex = 0;

    /**
     * Reader text size range in px, changed in steps of 5.
     */
    public int minRowCount = 30;
    public int maxRowCount = 100;

    public static KSApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SettingUtil.init(this);
        EpdDisplay.init(this);
        x.Ext.init(this);
        Fresco.initialize(this);
    }

    public boolean isOauthLoggedIn() {
        return !TextUtils.isEmpty(SettingUtil.getString(SettingUtil.OAUTH_LOGIN_PLATFORM));
    }
}
