package com.renmelio.ksgb.zwtd;

import android.app.Application;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.renmelio.ksgb.zwtd.enums.KSLoginType;
import com.renmelio.ksgb.zwtd.epd.EpdDisplay;
import com.renmelio.ksgb.zwtd.tasks.KSGetAccountBalanceTask;
import com.renmelio.ksgb.zwtd.tasks.KSLoginAsyncTask;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;

import org.xutils.x;

public class KSApplication extends Application {
    private static KSApplication instance;

    /**
     * 1 for the build flavour that adds a source parameter to its pay and login requests.
     */
    public static int platformIndex = 0;

    /**
     * Reader text size range in px, changed in steps of 5.
     */
    public int minTextSize = 30;
    public int maxTextSize = 100;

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

    /**
     * Guest login: the device's saved user id (or none, for a new guest); the id the server
     * returns is saved for the device, so logout and a reinstall come back to it.
     */
    public void initSession() {
        SettingUtil.setString(SettingUtil.USER_ID, SettingUtil.getDefaultUserId());
        KSLoginAsyncTask task = new KSLoginAsyncTask(KSLoginType.Login);
        task.setCallback(new KSLoginAsyncTask.KSLoginAsyncTaskCallback() {
            @Override
            public void OnLoginSuccess(KSLoginType type) {
                SettingUtil.saveDefaultUserId(SettingUtil.getString(SettingUtil.USER_ID));
            }

            @Override
            public void OnLoginFail(KSLoginType type) {
            }
        });
        task.execute();
    }

    public void fetchAccountBalance() {
        new KSGetAccountBalanceTask().execute();
    }

    public boolean isOauthLoggedIn() {
        return !TextUtils.isEmpty(SettingUtil.getString(SettingUtil.OAUTH_LOGIN_PLATFORM));
    }
}
