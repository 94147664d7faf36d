package com.renmelio.ksgb.zwtd.bean;

import org.json.JSONObject;

import java.util.List;

/**
 * A chapter, from the server's chapter object or from a table_content row. order is the
 * content_order column; content is "" when the body is not downloaded. price -1 marks a local
 * txt chapter.
 */
public class KSChapterBean {
    public int price;
    public String volume_title;
    public String volume_order;
    public String volume_id;
    public String book_id;
    public String order;
    public String title = "";
    public String content = "";
    public String content_id = "";
    public String words_count;
    public String versions;
    public String chapter_id;
    public String last_chapter;
    public String next_chapter;
    public int is_buy;

    public KSChapterBean() {
    }

    /**
     * A row of the 15 ContentDao columns, price first, content eighth, is_buy last.
     */
    public KSChapterBean(List<String> row) {
        this(row, true);
    }

    /**
     * withContent false: the 14 columns without content.
     */
    public KSChapterBean(List<String> row, boolean withContent) {
        int c = withContent ? 1 : 0;
        price = toInt(row.get(0));
        volume_title = row.get(1);
        volume_order = row.get(2);
        volume_id = row.get(3);
        book_id = row.get(4);
        order = row.get(5);
        if (row.get(6) != null) title = row.get(6);
        if (withContent && row.get(7) != null) content = row.get(7);
        if (row.get(7 + c) != null) content_id = row.get(7 + c);
        words_count = row.get(8 + c);
        versions = row.get(9 + c);
        chapter_id = row.get(10 + c);
        last_chapter = row.get(11 + c);
        next_chapter = row.get(12 + c);
        is_buy = toInt(row.get(13 + c));
    }

    /**
     * inList: an item of a chapter list, which carries no body.
     */
    public KSChapterBean(JSONObject o, boolean inList) {
        price = o.optInt("price");
        volume_title = o.optString("volume_title");
        volume_order = o.optString("volume_order");
        volume_id = o.optString("volume_id");
        book_id = o.optString("book_id");
        order = o.optString("content_order", o.optString("order", "0"));
        title = o.optString("title");
        if (!inList) content = o.optString("content");
        content_id = o.optString("content_id");
        words_count = o.optString("words_count");
        versions = o.optString("versions");
        chapter_id = o.optString("chapter_id");
        last_chapter = o.optString("last_chapter");
        next_chapter = o.optString("next_chapter");
        is_buy = o.optInt("is_buy");
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }
}
