/*
 * Builds a book either empty, for BookDao to fill from a table_book row, or from a server JSON
 * object. In the JSON path most absent keys become empty strings through optString. word_count,
 * site, category_id_1 and last_update_info go through str instead and stay null when the key is
 * absent or JSON null.
 */
package com.renmelio.ksgb.zwtd.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A book, from the server's book object or from table_book. Strings the code compares or edits
 * are never null; chapter_count is always a number. is_online "-1" marks a local txt book.
 */
public class KSBookBean implements Serializable {
    private static final long serialVersionUID = 1L;
    public String book_id = "";
    public String book_title = "";
    public String book_intro = "";
    public String cover_url = "";
    public String author_name = "";
    public List<String> plotlabel = new ArrayList<>();
    public String chapter_count = "0";
    public String word_count;
    public String is_online = "";
    public String site;
    public String category_id_1;
    public String writing_process = "";
    public String last_chapter_time = "";
    public String read_num = "";
    public String charging_rules = "";
    public float star;
    public String last_update_info;

    public KSBookBean() {
    }

    public KSBookBean(JSONObject o) {
        book_id = o.optString("book_id");
        book_title = o.optString("book_title");
        book_intro = o.optString("book_intro");
        cover_url = o.optString("cover_url");
        author_name = o.optString("author_name");
        chapter_count = o.optString("chapter_count", "0");
        word_count = str(o, "word_count");
        is_online = o.optString("is_online");
        site = str(o, "site");
        category_id_1 = str(o, "category_id_1");
        writing_process = o.optString("writing_process");
        last_chapter_time = o.optString("last_chapter_time");
        read_num = o.optString("read_num");
        charging_rules = o.optString("charging_rules");
        // A missing or non-numeric star falls back to 0.
        star = (float) o.optDouble("star", 0);
        last_update_info = str(o, "last_update_info");
        // plotlabel arrives either as a JSON array, copied item by item, or as one comma-joined
        // string; any other type leaves the list empty.
        Object labels = o.opt("plotlabel");
        if (labels instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) labels).length(); i++)
                plotlabel.add(((JSONArray) labels).optString(i));
        } else if (labels instanceof String) {
            // Blank pieces are dropped and the rest trimmed, so "a, ,b" gives [a, b].
            for (String s : ((String) labels).split(","))
                if (!s.trim().equals("")) plotlabel.add(s.trim());
        }
    }

    /**
     * isNull is true for an absent key and for JSON null alike, so both give a null field rather
     * than a string.
     */
    private static String str(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }
}
