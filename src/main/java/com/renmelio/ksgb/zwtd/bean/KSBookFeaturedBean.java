/*
 * Copies six fields of a featured-book JSON object; optString turns each absent key into an empty
 * string, so no field is null after construction.
 */
package com.renmelio.ksgb.zwtd.bean;

import org.json.JSONObject;

/**
 * A featured (slide) book; banner_url is stored in table_book_featured's image_url.
 */
public class KSBookFeaturedBean {
    public String book_id;
    public String author_name;
    public String book_title;
    public String book_intro;
    public String cover_url;
    public String banner_url;

    public KSBookFeaturedBean(JSONObject o) {
        book_id = o.optString("book_id");
        author_name = o.optString("author_name");
        book_title = o.optString("book_title");
        book_intro = o.optString("book_intro");
        cover_url = o.optString("cover_url");
        banner_url = o.optString("banner_url");
    }
}
