/*
 * Public book metadata fields on top of BaseModel, with no logic of their own.
 */
package com.renmelio.ksgb.reader.model;

public class ChapterMeta extends BaseModel {
    public String bookId;
    public String name;
    public String author;
    public String sourceUrl;
    public String coverUrl;
    public long updateTime;
    public String intro;

}
