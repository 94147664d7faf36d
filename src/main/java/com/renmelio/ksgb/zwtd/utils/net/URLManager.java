/*
 * Adds the query parameters the requests here share: the user id, a fixed channel id and the
 * device id.
 */
package com.renmelio.ksgb.zwtd.utils.net;

import com.renmelio.ksgb.zwtd.utils.SettingUtil;

import org.xutils.http.RequestParams;

public class URLManager {
    // 公共参数: 用户, 渠道, 设备
    public static void addPublicParams(RequestParams rp) {
        // Read at call time, so a changed USER_ID applies from the next request on.
        rp.addQueryStringParameter("user_id", SettingUtil.getString("USER_ID"));
        rp.addQueryStringParameter("channel_id", "101");
        rp.addQueryStringParameter("device_id", SettingUtil.getString("REGISTER_DEVICE_ID"));
    }
}
