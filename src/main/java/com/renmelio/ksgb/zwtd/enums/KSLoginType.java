package com.renmelio.ksgb.zwtd.enums;

/**
 * Reason for a KSLoginAsyncTask run.
 */
public enum KSLoginType {
    Login
}
