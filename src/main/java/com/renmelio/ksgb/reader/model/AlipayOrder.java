package com.renmelio.ksgb.reader.model;

/**
 * Alipay order parameters from the pay order reply; orderInfo is the string handed to PayTask.payV2.
 */
public class AlipayOrder extends BaseModel {
    public String appId;
    public String method;
    public String charset;
    public String signType;
    public String timestamp;
    public String version;
    public String notifyUrl;
    public String bizContent;
    public String sign;
    public String orderInfo;
}
