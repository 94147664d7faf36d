/*
 * Small formatting helpers for reader screens: pixel sizes, relative times, read counts, discounts
 * and keyword colouring. getUpdateTime reuses getCommentTime, which expects seconds, so it divides
 * the parsed milliseconds by 1000.
 */
package com.renmelio.ksgb.zwtd.utils;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.renmelio.ksgb.zwtd.bean.KSChapterBean;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class KFCommonFuns {

    /**
     * Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5,
     * so 5 px.
     */
    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getBookmarkTime(long updateTime) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(updateTime));
    }

    /**
     * "第十一章 标题" 拆成 ["第十一章", "标题"]
     */
    public static List<String> getChapterNoAndTitle(KSChapterBean chapter) {
        if (chapter == null || chapter.title == null)
            return null;
        // Splits only at the first run of whitespace, so later spaces stay in the title. A title
        // with no space gives its whole text and an empty title.
        String[] s = chapter.title.trim().split("\\s+", 2);
        return Arrays.asList(s[0], s.length > 1 ? s[1] : "");
    }

    // 秒
    public static String getCommentTime(long time) {
        // A future time gives a negative difference and shows as 刚刚. 7200 seconds ago gives 2小时前,
        // and 30 days or more falls back to the date.
        long d = System.currentTimeMillis() / 1000 - time;
        if (d < 60)
            return "刚刚";
        if (d < 3600)
            return d / 60 + "分钟前";
        if (d < 86400)
            return d / 3600 + "小时前";
        if (d < 86400 * 30)
            return d / 86400 + "天前";
        return DateUtils.getDateToString(time * 1000);
    }

    public static SpannableStringBuilder getKeyString(String text, List<String> keywords) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text == null ? "" : text);
        String lower = sb.toString().toLowerCase();
        for (String key : keywords) {
            if (key == null || key.length() == 0)
                continue;
            key = key.toLowerCase();
            // The search resumes after each match, so overlaps are not both coloured: key "aa" in
            // "aaa" marks only the first two characters.
            for (int i = lower.indexOf(key); i >= 0; i = lower.indexOf(key, i + key.length())) {
                sb.setSpan(new ForegroundColorSpan(0xFFF05A3C), i, i + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return sb;
    }

    public static int getNum(int min, int max) {
        // max must be at least min, or nextInt gets a non-positive bound and throws. Both ends are
        // included, so (1, 3) yields 1, 2 or 3.
        return min + new Random().nextInt(max - min + 1);
    }

    public static String getReadCountStr(String readNum) {
        try {
            // 150000000 gives 1.5亿人读过, 123456 gives 12万人读过 (whole tens of thousands), and 12345
            // gives 1.2万人读过. Null or non-numeric text ends in 0人读过.
            int count = Integer.valueOf(readNum);
            if (count > 99999999) {
                return String.format("%.1f亿人读过", (float) count / 1.0e8f);
            } else if (count > 99999) {
                return String.format("%d万人读过", count / 10000);
            } else if (count > 9999) {
                return String.format("%.1f万人读过", (float) count / 10000.0f);
            } else {
                return String.format("%d人读过", count);
            }
        } catch (Exception e) {
            return "0人读过";
        }
    }

    // "yyyy-MM-dd HH:mm:ss"
    public static String getUpdateTime(String lastChapterTime) {
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(lastChapterTime);
            return getCommentTime(date.getTime() / 1000) + "更新";
        } catch (Exception e) {
            return "";
        }
    }

    // 0.85 -> 8.5折
    public static String getVIPDiscountStr(float discount) {
        // "#.#" keeps at most one decimal and drops a zero one, so 0.9 gives 9折.
        return new DecimalFormat("#.#").format(discount * 10) + "折";
    }
}
