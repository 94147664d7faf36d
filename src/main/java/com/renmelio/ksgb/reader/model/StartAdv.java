package com.renmelio.ksgb.reader.model;

/**
 * The start advert. startTime and endTime are in seconds; type 1 recharge, 2 VIP, 3 book info
 * (value is the book_id), 4 web page (value is the URL).
 */
public class StartAdv {
    public String id;
    public String imageUrl;
    public long startTime;
    public long endTime;
    public int type;
    public String value;
}
