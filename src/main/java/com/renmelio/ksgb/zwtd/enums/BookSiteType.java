package com.renmelio.ksgb.zwtd.enums;

/**
 * Site of a rank list.
 */
public enum BookSiteType {
    Boy, Girl
}
