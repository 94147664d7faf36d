/*
 * Turns an epoch time in milliseconds into a year-month-day string in the device's time zone.
 */
package com.renmelio.ksgb.zwtd.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    // 毫秒转日期
    public static String getDateToString(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(millis));
    }
}
