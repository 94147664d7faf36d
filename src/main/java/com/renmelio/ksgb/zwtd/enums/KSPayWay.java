/*
 * Lists the two payment channels as constants: WeChat and Alipay.
 */
package com.renmelio.ksgb.zwtd.enums;

public enum KSPayWay {
    PW_Wechat,
    PW_Alipay
}
