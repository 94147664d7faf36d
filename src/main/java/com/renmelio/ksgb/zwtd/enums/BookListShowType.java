package com.renmelio.ksgb.zwtd.enums;

/**
 * Which book list KSGetBookListTask fetches; travels as the TAG_TYPE extra.
 */
public enum BookListShowType {
    ST_CATALOG, ST_FINISH, ST_NEW, ST_RANDOM, ST_SEARCH, ST_TAG, ST_VIP
}
