package com.renmelio.ksgb.zwtd.enums;

/**
 * Period of a rank list.
 */
public enum RankDurantType {
    Week, Month, All
}
