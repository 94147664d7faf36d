/*
 * Wraps the map that PayTask.payV2 returns, copying its three keys into fields that the getters
 * read.
 */
package com.renmelio.ksgb.reader.model;

import java.util.Map;

/**
 * The map PayTask.payV2 returns; "9000" in resultStatus means paid.
 */
public class AlipayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public AlipayResult(Map<String, String> raw) {
        // A null map leaves all three fields null instead of throwing.
        if (raw == null) return;
        resultStatus = raw.get("resultStatus");
        result = raw.get("result");
        memo = raw.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }
}
