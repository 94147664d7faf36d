/*
 * One failed purchase entry, with its code, message and content ids, as KSBuyChapterAsyncTask
 * fills it.
 */
package com.renmelio.ksgb.reader.model;

public class ChapterFailure {
    public String code;
    public String message;
    public String contentIds;
}
