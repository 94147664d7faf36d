/*
 * Tracks whether an "epd" system service exists and whether its display is in the default mode,
 * reading and setting that mode by reflection. init stores the context and builds the singleton,
 * whose constructor probes the service once. A missing service or any failure during the probe
 * marks it unavailable and assumes the default mode. Afterwards isDefaultDisplay and
 * syncDisplayType re-read the mode and setDisplayType writes it, and each maps a type of 0 to the
 * default mode and any other value to the non-default one.
 */
package com.renmelio.ksgb.zwtd.epd;

import android.annotation.SuppressLint;
import android.content.Context;

import java.lang.reflect.Method;

@SuppressLint("WrongConstant")
public class EpdDisplay {

    private boolean epdAvailable;
    private boolean defaultDisplay = true;
    private static Context appContext;

    private static EpdDisplay instance;

        private EpdDisplay() {
        try {
            // init must set appContext first. If it is null, this call throws, the catch marks the
            // display unavailable, and because the instance is cached that result lasts for the
            // life of the process.
            Object epdMgr = appContext.getSystemService("epd");
            if(epdMgr == null){
                epdAvailable = false;
                defaultDisplay = true;
                return;
            }else{
                epdAvailable = true;
            }

            Class clazz = Class.forName("com.hmct.epd.EpdManager");
            Method method = clazz.getMethod("getDisplayType");
            Object obj = method.invoke(epdMgr);

            // The returned object is turned into text and parsed, so a value that is not an
            // integer throws and ends in the catch.
            int type = Integer.valueOf(obj + "");
            if (type == 0) {
                defaultDisplay = true;
            } else {
                defaultDisplay = false;
            }
        } catch (Exception e) {
            epdAvailable = false;
            defaultDisplay = true;
        }
    }

    public static void init(Context context) {
        appContext = context;
        // Only builds the instance if none exists, so calling init again does not probe again.
        getInstance();
    }

    public static EpdDisplay getInstance() {
        if (instance == null) {
            instance = new EpdDisplay();
        }
        return instance;
    }

    public boolean setDisplayType(int type) {
        if(!epdAvailable){
            return false;
        }
        Object epdMgr = appContext.getSystemService("epd");
        if (epdMgr != null) {
            try {
                //使用反射方式调用
                Class clazz = Class.forName("com.hmct.epd.EpdManager");
                Method method = clazz.getMethod("getDisplayType");
                Object obj = method.invoke(epdMgr);
                int epdDisplayType = Integer.valueOf(obj + "");

                // Asking for the current type invokes no setter and returns false, though the flag
                // is still synced. For example, with the device at 0 and type 1, the setter is
                // invoked, defaultDisplay becomes false and true is returned.
                if (epdDisplayType == type) {
                    if (epdDisplayType == 0) {
                        defaultDisplay = true;
                    } else {
                        defaultDisplay = false;
                    }
                    return false;
                }else{
                    Class clazzSet = Class.forName("com.hmct.epd.EpdManager");
                    Method methodSet = clazzSet.getMethod("setDisplayType", int.class);
                    methodSet.invoke(epdMgr, type);
                    if (type == 0) {
                        defaultDisplay = true;
                    } else {
                        defaultDisplay = false;
                    }
                    return true;
                }
            } catch (Exception ex) {
                // Any reflection or parse failure returns false and leaves defaultDisplay
                // unchanged.
                return false;
            }
        }
        return false;
    }

    public boolean refreshDisplayType(boolean isDefault) {
        // Both branches call isDefaultDisplay, so the argument does not change the result.
        if (isDefault) {
            return isDefaultDisplay();
        } else {
            return isDefaultDisplay();
        }
    }

    public boolean isDefaultDisplay() {
        // Reads the device first. When the service is unavailable, the flag keeps its last value,
        // which is true after a failed probe.
        syncDisplayType();
        return defaultDisplay;
    }

    public boolean isEpdAvailable() {
        return epdAvailable;
    }

    public void syncDisplayType() {
        if(!epdAvailable){
            return;
        }
        // Errors are swallowed here, so on failure defaultDisplay keeps whatever it last held.
        try {
            Object epdMgr = appContext.getSystemService("epd");
            if(epdMgr != null){
            Class clazz = Class.forName("com.hmct.epd.EpdManager");
            Method method = clazz.getMethod("getDisplayType");
            Object obj = method.invoke(epdMgr);
            int type = Integer.valueOf(obj + "");
            if (type != 0) {
                defaultDisplay = false;
            } else {
                defaultDisplay = true;
            }}
        } catch (Exception e) {
        }
    }
}
