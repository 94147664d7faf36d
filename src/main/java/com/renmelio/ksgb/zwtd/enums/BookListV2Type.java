package com.renmelio.ksgb.zwtd.enums;

/**
 * Which list KSGetBookListV2Task fetches; travels as the TAG_LIST_TYPE extra.
 */
public enum BookListV2Type {
    BOY_SORT, CHIEF_PUSH, CLASSICAL_FINISH, FULL_FREE, GIRL_SORT, NEW_ONLINE, NEW_UPDATE, VIP
}
