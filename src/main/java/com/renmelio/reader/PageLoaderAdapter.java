package com.renmelio.reader;

import android.graphics.Paint;

import java.util.List;

/**
 * The chapters a PageView shows, by chapter index.
 */
public interface PageLoaderAdapter {
    int getCount();

    String getTitle(int index);

    boolean hasNext(int index);

    boolean hasPrevious(int index);

    /** The chapter's text as pages of lines that fit width and height with this paint. */
    List<List<String>> getPages(int index, Paint paint, int width, int height);
}
