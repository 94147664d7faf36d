package com.renmelio.ksgb.zwtd.enums;

/**
 * What a rank list row shows: read count or last chapter time.
 */
public enum BookRankListType {
    Hot_Click, New_Update
}
