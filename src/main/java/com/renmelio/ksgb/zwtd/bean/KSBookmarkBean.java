package com.renmelio.ksgb.zwtd.bean;

/**
 * A table_bookmark row: a page of a chapter, with a line of its text.
 */
public class KSBookmarkBean {
    public String book_id;
    public String content_id;
    public int current_page;
    public long update_time;
    public String description;
}
