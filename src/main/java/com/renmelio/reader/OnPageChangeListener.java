package com.renmelio.reader;

/**
 * Events of a PageView. On a chapter crossing they come in this order: onInterceptChapterChange,
 * onChapterChange, onPageCountChange, onPageChange.
 */
public interface OnPageChangeListener {
    void onChapterChange(int pos);

    void onPageCountChange(int count);

    void onPageChange(int pos);

    /** Asked before crossing into chapter pos; true keeps the reader where it is. */
    boolean onInterceptChapterChange(int pos);
}
