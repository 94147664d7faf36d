/*
 * Clears the previous user's data while keeping one book. It loads every shelf entry and looks up
 * each book record. It gathers the books whose id differs from the kept id and deletes those that
 * are online from both the shelf and the book store. Last, it asks ContentDao to delete chapters
 * of every book except the kept one. Exceptions are swallowed, and the callback still fires in
 * onPostExecute.
 */
package com.renmelio.ksgb.zwtd.tasks;

import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.bean.KSBookShelfBean;
import com.renmelio.ksgb.zwtd.dao.BookDao;
import com.renmelio.ksgb.zwtd.dao.BookShelfDao;
import com.renmelio.ksgb.zwtd.dao.ContentDao;

import java.util.ArrayList;
import java.util.List;

public class KSClearOldUserInfoTask extends KSBaseAsyncTask {
    private static final String TAG = "KSClearOldUserInfoTask";
    KSClearOldUserInfoTaskCallback callback;
    String bookID = null;

    public KSClearOldUserInfoTask(String bookid){
        // A null, empty or whitespace-only id becomes "-1", the same as the no-argument
        // constructor.
        if(bookid != null && !bookid.trim().equals("")) {
            bookID = bookid;
        }else{
            bookID = "-1";
        }
    }

    public KSClearOldUserInfoTask(){
        bookID = "-1";
    }

    @Override
    public void cancelCallback() {
        callback = null;
    }

    public void setCallback(KSClearOldUserInfoTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try{
            KSBookBean bookBean = null;
            List<KSBookShelfBean> shelfBooks = BookShelfDao.getInstance().loadAllBooks();
            List<KSBookBean> delBooks = new ArrayList<KSBookBean>();
            for(KSBookShelfBean shelfBean:shelfBooks){
                bookBean = BookDao.getInstance().getBook(shelfBean.book_id);
                // Shelf entries with no book record are skipped.
                if( bookBean != null && !bookBean.book_id.equals(bookID) ){
                    delBooks.add(bookBean);
                }
            }
            // Only online books are removed from the shelf
            for(KSBookBean delBook:delBooks){
                // A null is_online would throw here. The empty catch then skips the remaining
                // deletions and the chapter cleanup.
                if(delBook.is_online.equals("1")) {
                    BookShelfDao.getInstance().deleteBook(delBook.book_id);
                    BookDao.getInstance().deleteBook(delBook);
                }
            }
            ContentDao.getInstance().deleteChaptersExcept(bookID);
        }catch (Exception e){
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // Fires even when clearing stopped on an exception, since that case is never recorded.
        if(callback != null){
            callback.OnClearOldUserInfos();
        }
    }

    public interface KSClearOldUserInfoTaskCallback{
        void OnClearOldUserInfos();
    }
}
