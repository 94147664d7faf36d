package com.renmelio.reader;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out each chapter's plain text: one indented paragraph per line of the text, broken into
 * lines as wide as the page and into pages of as many lines as fit its height.
 */
public abstract class StringAdapter implements PageLoaderAdapter {

    protected abstract String getContent(int index);

    @Override
    public List<List<String>> getPages(int index, Paint paint, int width, int height) {
        List<List<String>> pages = new ArrayList<>();
        List<String> lines = new ArrayList<>();
        int rows = Math.max(1, (int) (height / paint.getFontSpacing()));
        String text = getContent(index);
        for (String para : text == null ? new String[0] : text.split("[\r\n]+")) {
            para = para.replaceAll("^[\\s\u3000]+|[\\s\u3000]+$", "");
            if (para.isEmpty()) continue;
            para = "\u3000\u3000" + para;
            while (!para.isEmpty()) {
                int n = Math.max(1, paint.breakText(para, true, width, null));
                lines.add(para.substring(0, n));
                para = para.substring(n).replaceFirst("^ +", "");
                if (lines.size() == rows) {
                    pages.add(lines);
                    lines = new ArrayList<>();
                }
            }
        }
        if (!lines.isEmpty() || pages.isEmpty()) pages.add(lines);
        return pages;
    }
}
