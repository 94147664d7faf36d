/*
 * Checks data rules through the app's DAO singletons against the database Robolectric keeps: shelf
 * order and removal marks, deleting a local book across four tables, bookmarks keyed by chapter
 * page, and purchases surviving a catalog refresh. restart() clears each DAO's static instance, so
 * the next getInstance reloads from storage. Tests assert before and after it, proving that the
 * in-memory copies and the stored rows agree. id() counts up from a time-based seed.
 */
package com.renmelio.ksgb.zwtd.dao;

import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.bean.KSBookShelfBean;
import com.renmelio.ksgb.zwtd.bean.KSBookmarkBean;
import com.renmelio.ksgb.zwtd.bean.KSChapterBean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The data rules the shelf, the reader, local import and buying rest on, through the DAOs as
 * the app calls them. Ids are unique per test because the database outlives each test.
 */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
    /**
     * The millisecond clock modulo 10^9, times 1000. For example, a clock ending in 123456789
     * gives 123456789000, which leaves a thousand ids before runs a millisecond apart could
     * overlap.
     */
    private static long seq = System.currentTimeMillis() % 1000000000L * 1000;

    private static String id() {
        return Long.toString(++seq);
    }

    /** Drops every DAO's in-memory copy, as restarting the app does. */
    private static void restart() throws Exception {
        // Each class must have a static field named instance, or the test fails with
        // NoSuchFieldException.
        for (Class<?> c : new Class<?>[]{BookShelfDao.class, BookDao.class, BookmarkDao.class, ContentDao.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    private static KSBookBean book(String id) throws Exception {
        // All values are strings. plotlabel is comma-separated and is expected to come back split
        // into two labels.
        return new KSBookBean(new JSONObject().put("book_id", id).put("book_title", "T" + id)
                .put("chapter_count", "2").put("is_online", "1").put("plotlabel", "玄幻,热血"));
    }

    /** A catalog as KSGetContentListTask makes it: list items, book_id set by the caller. */
    private static List<KSChapterBean> catalog(String bookId, String... contentIds) throws Exception {
        List<KSChapterBean> list = new LinkedList<>();
        for (int i = 0; i < contentIds.length; i++) {
            KSChapterBean c = new KSChapterBean(new JSONObject().put("content_id", contentIds[i])
                    .put("content_order", "" + (i + 1)).put("title", "第" + (i + 1) + "章").put("price", 16).put("is_buy", 0), true);
            c.book_id = bookId;
            list.add(c);
        }
        return list;
    }

    private static List<String> order(List<KSBookShelfBean> shelf, String... mine) {
        List<String> ids = new ArrayList<>();
        // The shared database also holds rows from other tests, so only this test's ids are kept,
        // in shelf order.
        for (KSBookShelfBean b : shelf) if (Arrays.asList(mine).contains(b.book_id)) ids.add(b.book_id);
        return ids;
    }

    /** The bookmark of a chapter page, found as ReadingFragment.onMoreMenuOpened does. */
    private static KSBookmarkBean markOf(List<KSBookmarkBean> marks, String contentId, int page) {
        // The chapter id and the page number must both match, because one chapter can hold several
        // marks.
        for (KSBookmarkBean b : marks) if (b.content_id.equals(contentId) && b.current_page == page) return b;
        return null;
    }

    @Test
    public void shelfKeepsNewestFirstAndRemovedBooksLast() throws Exception {
        String a = id(), b = id(), c = id(), d = id();
        long now = System.currentTimeMillis();
        BookShelfDao shelf = BookShelfDao.getInstance();
        BookDao.getInstance().saveBooks(Arrays.asList(book(a), book(b), book(c), book(d)));
        shelf.insertOrUpdate(new KSBookShelfBean(a, null, 0, now - 3000, "A", "", "", 0f));
        shelf.insertOrUpdate(new KSBookShelfBean(b, null, 0, now - 2000, "B", "", "", 0f));
        shelf.insertOrUpdate(new KSBookShelfBean(c, null, 0, now - 1000, "C", "", "", 0f));
        // Read in a book not on the shelf (BookCenter), go on reading a, remove b (BookShelfFragment).
        shelf.insertOrUpdate(new KSBookShelfBean(d, "9", 2, -(now - 500), "D", "", "", 0f));
        KSBookShelfBean readInfo = shelf.findByBookId(a);
        readInfo.content_id = "7";
        readInfo.update_time = now;
        shelf.insertOrUpdate(readInfo);
        KSBookShelfBean removed = shelf.findByBookId(b);
        removed.update_time = -now;
        shelf.insertOrUpdate(removed);

        List<KSBookShelfBean> cached = shelf.getCachedBooks();
        // The cache hands back the same list object on each call.
        assertSame(cached, shelf.getCachedBooks());
        // This order matches update_time descending: a at now, c at now - 1000, then d at -now +
        // 500 and b at -now.
        assertEquals(Arrays.asList(a, c, d, b), order(cached, a, b, c, d));
        restart();
        shelf = BookShelfDao.getInstance();
        assertEquals(Arrays.asList(a, c, d, b), order(shelf.getCachedBooks(), a, b, c, d));
        // The negative time of a removed book survives a reload.
        assertEquals(-now, shelf.findByBookId(b).update_time);
        assertEquals("7", shelf.findByBookId(a).content_id);

        // The shelf shows live entries whose book BookDao finds (BookShelfFragment.refreshBookList).
        List<String> shown = new ArrayList<>();
        for (KSBookShelfBean s : shelf.getCachedBooks()) {
            // Entries with a negative time and rows from other tests are skipped.
            if (s.update_time < 0 || !Arrays.asList(a, b, c, d).contains(s.book_id)) continue;
            shown.add(BookDao.getInstance().getBook(s.book_id).book_title);
        }
        assertEquals(Arrays.asList("T" + a, "T" + c), shown);
        // The comma-separated plotlabel is read back as a list.
        assertEquals(Arrays.asList("玄幻", "热血"), BookDao.getInstance().getBook(a).plotlabel);
    }

    @Test
    public void deletingALocalBookClearsEveryTableOfItAlone() throws Exception {
        KSBookBean local = new KSBookBean();
        // A local book gets an id starting with "-" and is_online "-1".
        local.book_id = "-" + id();
        local.is_online = "-1";
        KSBookBean online = book(id());
        // Both books receive a catalog of two chapters, a shelf row and one bookmark, so the
        // deletion must leave the online book's rows untouched.
        for (KSBookBean book : Arrays.asList(local, online)) {
            BookDao.getInstance().saveBook(book);
            ContentDao.getInstance().insertChapters(catalog(book.book_id, id(), id()));
            BookShelfDao.getInstance().insertOrUpdate(new KSBookShelfBean(book.book_id, null, 0, System.currentTimeMillis(), "", "", "", 0f));
            KSBookmarkBean mark = new KSBookmarkBean();
            mark.book_id = book.book_id;
            mark.content_id = ContentDao.getInstance().getAllChapters(book.book_id).get(0).content_id;
            mark.update_time = System.currentTimeMillis();
            BookmarkDao.getInstance().insertBookmark(mark);
        }
        assertEquals(1, BookmarkDao.getInstance().getBookmarks(local.book_id).size());

        // KSDelLocalTxtTask's steps.
        BookShelfDao.getInstance().deleteBook(local.book_id);
        BookmarkDao.getInstance().deleteBookmarks(local);
        ContentDao.getInstance().deleteChapters(local);
        BookDao.getInstance().deleteBook(local);

        // The first pass checks the in-memory copies, and after restart() the second pass checks
        // what was stored.
        for (int pass = 0; pass < 2; pass++) {
            assertNull(BookShelfDao.getInstance().findByBookId(local.book_id));
            assertNull(BookDao.getInstance().getBook(local.book_id));
            assertTrue(ContentDao.getInstance().getAllChapters(local.book_id).isEmpty());
            assertTrue(BookmarkDao.getInstance().getBookmarks(local.book_id).isEmpty());
            assertNotNull(BookShelfDao.getInstance().findByBookId(online.book_id));
            assertEquals("1", BookDao.getInstance().getBook(online.book_id).is_online);
            assertEquals(2, ContentDao.getInstance().getAllChapters(online.book_id).size());
            assertEquals(1, BookmarkDao.getInstance().getBookmarks(online.book_id).size());
            restart();
        }
    }

    @Test
    public void bookmarksBelongToAChapterPage() throws Exception {
        String bookId = id(), chapter = id(), other = id();
        long now = System.currentTimeMillis();
        BookmarkDao dao = BookmarkDao.getInstance();
        // The list is taken before any insert. The assertSame below proves that loadBookmarks with
        // true refreshes this same object in place.
        List<KSBookmarkBean> marks = dao.getBookmarks(bookId);
        // Two marks share a chapter and two share page 3, so only the pair of chapter and page
        // identifies a mark.
        Object[][] pages = {{chapter, 3}, {chapter, 4}, {other, 3}};
        for (Object[] p : pages) {
            KSBookmarkBean b = new KSBookmarkBean();
            b.book_id = bookId;
            b.content_id = (String) p[0];
            b.current_page = (Integer) p[1];
            b.description = p[0] + "/" + p[1];
            // now++ gives each mark a distinct time.
            b.update_time = now++;
            dao.insertBookmark(b);
            dao.loadBookmarks(bookId, true);
        }
        assertSame(marks, dao.getBookmarks(bookId));
        assertEquals(3, marks.size());
        KSBookmarkBean mark = markOf(marks, chapter, 3);
        assertEquals(chapter + "/3", mark.description);

        // LeftMenuPopup deletes and shows the same list again.
        dao.deleteBookmark(mark);
        // Deleting removes the mark from the cached list the caller already holds.
        assertFalse(marks.contains(mark));
        restart();
        marks = BookmarkDao.getInstance().getBookmarks(bookId);
        assertNull(markOf(marks, chapter, 3));
        assertNotNull(markOf(marks, chapter, 4));
        assertNotNull(markOf(marks, other, 3));
    }

    @Test
    public void buyingMarksAChapterBoughtForGood() throws Exception {
        String bookId = id(), c1 = id(), c2 = id(), c3 = id();
        ContentDao.getInstance().saveChapters(catalog(bookId, c1, c2, c3));

        // KSBuyChapterAsyncTask for a chapter the reader holds no bean of.
        KSChapterBean bought = ContentDao.getInstance().getChapterById(c2);
        // The chapter comes back from the DAO, not from the reader, so the flag is set on a fresh
        // bean.
        bought.is_buy = 1;
        ContentDao.getInstance().saveChapter(bought);
        // A later catalog from the server still says 0; the chapter body arrives (GetContentTask).
        ContentDao.getInstance().saveChapters(catalog(bookId, c1, c2, c3));
        ContentDao.getInstance().saveChapter(new KSChapterBean(new JSONObject().put("book_id", bookId)
                .put("content_id", c2).put("content_order", "2").put("content", "正文").put("price", 16).put("is_buy", 1), false));

        restart();
        List<KSChapterBean> all = ContentDao.getInstance().getAllChapters(bookId);
        assertEquals(Arrays.asList(c1, c2, c3), Arrays.asList(all.get(0).content_id, all.get(1).content_id, all.get(2).content_id));
        // The later is_buy 0 from the catalog does not undo the purchase of c2.
        assertEquals(Arrays.asList(0, 1, 0), Arrays.asList(all.get(0).is_buy, all.get(1).is_buy, all.get(2).is_buy));
        // Only c2 received a body; the other chapters read back with no text.
        assertEquals(Arrays.asList("", "正文", ""), Arrays.asList(all.get(0).content, all.get(1).content, all.get(2).content));
        assertEquals(16, all.get(1).price);
    }
}
