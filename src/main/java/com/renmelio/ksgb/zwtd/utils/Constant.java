package com.renmelio.ksgb.zwtd.utils;

public class Constant {
    /**
     * Schema version of kanshuapp.db; DbHelper.onUpgrade brings older databases up to it.
     */
    public static final int dbVersion = 7;
}
