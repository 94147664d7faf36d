package com.renmelio.ksgb.reader.model;

import java.io.Serializable;

/**
 * One queued chapter download, kept through SettingUtil.saveObject.
 */
public class KSDownInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public String bookID;
    public String contentID;
}
