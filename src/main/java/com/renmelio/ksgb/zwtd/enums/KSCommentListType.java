package com.renmelio.ksgb.zwtd.enums;

/**
 * All comments by time, or the three most liked.
 */
public enum KSCommentListType {
    All, Top3
}
