package com.renmelio.ksgb.zwtd.bean;

/**
 * A table_bookshelf row: the reading position in a book. A negative update_time marks a book
 * removed from the shelf (or never added); natural order is update_time descending.
 */
public class KSBookShelfBean implements Comparable<KSBookShelfBean> {
    public String book_id;
    public String content_id;
    public int current_page;
    public long update_time;
    public String book_title;
    public String title;
    public String cover_url;
    public float percent;

    public KSBookShelfBean() {
    }

    public KSBookShelfBean(KSBookShelfBean b) {
        this(b.book_id, b.content_id, b.current_page, b.update_time, b.book_title, b.title, b.cover_url, b.percent);
    }

    public KSBookShelfBean(String book_id, String content_id, int current_page, long update_time,
                           String book_title, String title, String cover_url, float percent) {
        this.book_id = book_id;
        this.content_id = content_id;
        this.current_page = current_page;
        this.update_time = update_time;
        this.book_title = book_title;
        this.title = title;
        this.cover_url = cover_url;
        this.percent = percent;
    }

    @Override
    public int compareTo(KSBookShelfBean o) {
        return Long.compare(o.update_time, update_time);
    }
}
