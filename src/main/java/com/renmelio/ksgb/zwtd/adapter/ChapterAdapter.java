/*
 * Keeps reader chapters in a sparse map keyed by chapter index, filled through putChapter. Titles
 * come straight from the stored beans, while chapter text is loaded from ContentDao on first
 * request and kept on the bean.
 */
package com.renmelio.ksgb.zwtd.adapter;

import android.text.TextUtils;
import android.util.SparseArray;

import com.renmelio.ksgb.zwtd.bean.KSChapterBean;
import com.renmelio.ksgb.zwtd.dao.ContentDao;
import com.renmelio.reader.StringAdapter;

public class ChapterAdapter extends StringAdapter {

    private SparseArray<KSChapterBean> chapters;

    public ChapterAdapter() {
        chapters = new SparseArray<>();
    }

    @Override
    protected String getContent(int index) {
        KSChapterBean bean = chapters.get(index);
        return bean != null ? fetchContent(bean) : null;
    }

    @Override
    public int getCount() {
        // Counts stored entries, not the highest index: with chapters put at 3, 4 and 7 this
        // returns 3.
        return chapters.size();
    }

    @Override
    public String getTitle(int index) {
        KSChapterBean bean = chapters.get(index);
        return bean != null ? bean.title : null;
    }

    @Override
    public boolean hasNext(int index) {
        // True only when the neighbouring index is loaded, so with entries 3, 4 and 7, hasNext(4)
        // is false.
        return chapters.get(index + 1) != null;
    }

    @Override
    public boolean hasPrevious(int index) {
        return chapters.get(index - 1) != null;
    }

    public void putChapter(int index, KSChapterBean chapter) {
        chapters.put(index, chapter);
    }

    public boolean isLoaded(int index) {
        return chapters.get(index) != null;
    }

    public String fetchContent(KSChapterBean chapter) {
        // Null or empty content triggers a lookup by book id and content id, and the result is
        // written back so later calls skip the DAO.
        if(TextUtils.isEmpty(chapter.content)) {
            chapter.content = ContentDao.getInstance().getContent(chapter.book_id, chapter.content_id);
        }

        return chapter.content;
    }
}
