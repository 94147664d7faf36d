package com.renmelio.ksgb.reader.model;

/**
 * A category tag: name labels it, channel is the site ("1" boy, "2" girl), searchKeyword and
 * extraKeyword (category_id_1) drive the grid search.
 */
public class BookTag {
    public String name = "";
    public String channel;
    public String searchKeyword;
    public String extraKeyword;
}
