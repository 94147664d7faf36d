package com.renmelio.ksgb.zwtd.enums;

/**
 * Page shown by KSInfoPageActivity; travels as the PAGE_TYPE extra.
 */
public enum KSInfoPageType {
    VIP_RULES, VIP_RIGHTs
}
