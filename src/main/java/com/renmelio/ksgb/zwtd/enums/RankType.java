package com.renmelio.ksgb.zwtd.enums;

/**
 * Kind of rank list.
 */
public enum RankType {
    WELL_SELL, HOT_SEARCH, NEW_ONLINE
}
