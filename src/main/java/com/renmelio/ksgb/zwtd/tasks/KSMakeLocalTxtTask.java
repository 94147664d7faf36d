/*
 * Imports a local text file as an offline book. The constructor gives the book a time-based
 * negative id. doInBackground reads the file's non-blank lines into contentList, groups them into
 * chapters in chapterBeanList, then saves the book, its chapters and a shelf entry through the
 * DAOs. Problems are recorded in errorMsg rather than thrown. onPostExecute then reads errorMsg
 * and the chapter list, which are shared between the two thread steps, to choose the success or
 * fail callback.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.content.Context;
import android.net.Uri;

import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.bean.KSBookShelfBean;
import com.renmelio.ksgb.zwtd.bean.KSChapterBean;
import com.renmelio.ksgb.zwtd.dao.BookDao;
import com.renmelio.ksgb.zwtd.dao.BookShelfDao;
import com.renmelio.ksgb.zwtd.dao.ContentDao;
import com.renmelio.ksgb.zwtd.utils.FileUtils;
import android.util.Log;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

/**
 * 制作本地图书
 * <p>
 * 回调接口 callback@KSMakeLocalTxtTaskCallback
 */
public class KSMakeLocalTxtTask extends KSBaseAsyncTask {

    private static final String TAG = "KSMakeLocalTxtTask";

    private Context mContext;
    private KSMakeLocalTxtTaskCallback callback;
    private KSBookBean book;
    private List<KSChapterBean> chapterBeanList;
    private List<String> contentList;
    /**
     * Used only to measure the durations written to the debug log.
     */
    long time = 0;
    /**
     * Empty means no error so far; onPostExecute treats any other value as failure.
     */
    private String errorMsg = "";

    private Uri pathUri;

    public KSMakeLocalTxtTask(Context context, Uri uri) {
        super();
        mContext = context;
        pathUri = uri;
        chapterBeanList = new LinkedList<>();
        contentList = new LinkedList<>();
        book = new KSBookBean();
        // Negates the current time, so 1700000000000 ms gives the id "-1700000000000".
        book.book_id = ((0 - System.currentTimeMillis()) + "");
        book.is_online = "-1";
        errorMsg = "";
    }

    public interface KSMakeLocalTxtTaskCallback {
        void OnKSMakeLocalTxtSuccess(KSBookBean book, List<KSChapterBean> chapterBeanList);

        void OnKSMakeLocalTxtFail(String errorMsg);
    }

    public void setCallback(KSMakeLocalTxtTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            // With a null uri nothing is read, errorMsg stays empty and the chapter list stays
            // empty, so onPostExecute calls the fail callback with an empty message.
            if (pathUri != null) {
                String path = FileUtils.getFileAbsolutePath(mContext, pathUri);
                try {
                    // The title keeps the file extension, for example "story.txt"; the fallback
                    // applies only if building the name throws.
                    book.book_title = new File(path).getName();
                } catch (Exception e) {
                    book.book_title = "本地图书";
                }
                String charsetName = FileUtils.getFileIncode(new File(path));
                FileInputStream fileInputStream = null;
                fileInputStream = new FileInputStream(path);
                if (fileInputStream != null) {
                    time = System.currentTimeMillis();
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(
                            fileInputStream);
                    BufferedReader bufferedReader = null;
                    // When no charset was detected the reader uses the platform default charset.
                    if (charsetName != null) {
                        bufferedReader = new BufferedReader(new InputStreamReader(
                                bufferedInputStream, charsetName));
                    } else {
                        bufferedReader = new BufferedReader(new InputStreamReader(
                                bufferedInputStream));
                    }
                    String str = null;
                    while ((str = bufferedReader.readLine()) != null) {
                        str = str.trim();
                        while (str.startsWith("　")) {
                            str = str.substring(1, str.length()).trim();
                        }
                        // Blank lines are dropped so they never become chapter content or
                        // headings.
                        if (str.equals("") || str.equals("\n") || str.equals("\t") || str.equals("\r")) {
                            continue;
                        }
                        contentList.add(str);
                    }
                    fileInputStream.close();


                    Log.d(TAG, "数据组建完毕 耗时" + (System.currentTimeMillis() - time));
                    // A file with no non-blank lines ends with the "内容为空" error.
                    if (contentList.size() > 0) {
                        time = System.currentTimeMillis();
                        int index = 0;
                        KSChapterBean chapter = null;
                        //生成章节
                        for (String temp : contentList) {
                            // index counts every kept line, not chapters, and feeds both the
                            // first-line check and the content ids.
                            String zhangjie = getChapterTitle(temp);
                            if (zhangjie != null) {

                                String lastAddContent = "";
                                //如果有上一章并且没有内容
                                if (chapter != null && chapter.content.equals("")) {
                                    chapterBeanList.remove(chapter);
                                    if (!chapter.title.equals("引言")) {
                                        lastAddContent = chapter.title;
                                    }
                                }
                                chapter = new KSChapterBean();
                                chapter.price = -1;
                                chapter.book_id = book.book_id;
                                chapter.is_buy = 1;
                                chapter.title = zhangjie;
                                chapter.content = lastAddContent;
                                // Order is 1-based and taken after any removal, so the numbers
                                // stay consecutive.
                                chapter.order = Integer.toString(chapterBeanList.size() + 1);
                                // Adding index makes ids created within the same millisecond
                                // differ.
                                chapter.content_id = Long.toString(System.currentTimeMillis() + index);
                                chapterBeanList.add(chapter);
                            } else {
                                // A first line that is not a heading becomes an intro chapter
                                // whose content is that line, without the tab prefix added to
                                // later lines.
                                if (index == 0) {//如果第一行不是章节 则设为引言
                                    chapter = new KSChapterBean();
                                    chapter.price = -1;
                                    chapter.is_buy = 1;
                                    chapter.title = "引言";
                                    chapter.book_id = book.book_id;
                                    chapter.content_id = Long.toString(System.currentTimeMillis() + index);
                                    chapter.content = contentList.get(0);
                                    chapter.order = Integer.toString(chapterBeanList.size() + 1);
                                    chapterBeanList.add(chapter);
                                } else {//如果不是章节并且不是第一行 则追加到当前章节内容后
                                    StringBuilder sb = new StringBuilder(chapter.content);
                                    // Each body line is stored with six leading tabs and a
                                    // trailing "\n\r".
                                    sb.append("\t\t\t\t\t\t").append(temp).append("\n" + "\r");
                                    chapter.content = sb.toString();
                                }
                            }
                            index++;
                        }
                        Log.d(TAG, "创建章节完毕" + chapterBeanList.size() + " 耗时" + (System.currentTimeMillis() - time));
                        time = System.currentTimeMillis();
                        if (chapterBeanList != null && chapterBeanList.size() > 0) {
                            // The book is saved first, then the chapters, then a shelf entry
                            // pointing at the first chapter at page 0.
                            BookDao.getInstance().saveBook(book);
                            ContentDao.getInstance().insertChapters(chapterBeanList);
                            KSBookShelfBean shelfBean = new KSBookShelfBean();
                            shelfBean.current_page = 0;
                            shelfBean.content_id = chapterBeanList.get(0).content_id;
                            shelfBean.book_id = book.book_id;
                            shelfBean.update_time = System.currentTimeMillis();
                            shelfBean.cover_url = "";
                            shelfBean.book_title = book.book_title;
                            shelfBean.title = chapterBeanList.get(0).title;
                            BookShelfDao.getInstance().insertOrUpdate(shelfBean);
                            Log.d(TAG, "导入数据库完毕 耗时" + (System.currentTimeMillis() - time));
                        } else {
                            errorMsg = "内容为空";
                        }
                    } else {
                        errorMsg = "内容为空";
                    }
                } else
                    errorMsg = "文件加载失败";
            }
        } catch (FileNotFoundException e) {
            errorMsg = "文件未找到";
        } catch (IOException e) {
            errorMsg = "文件读取错误";
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // Success needs both an empty errorMsg and at least one chapter; it also reports an
        // analytics event carrying the book title.
        if (errorMsg.equals("") && chapterBeanList.size() > 0) {
            if (callback != null) {
                Log.d(TAG, "OnKSMakeLocalTxtSuccess");
                MobclickAgent.onEvent(mContext, "UMENG_EVENT_IMPORT_BOOK", book.book_title);
                callback.OnKSMakeLocalTxtSuccess(book,
                        chapterBeanList);
            }
        } else {
            if (callback != null) {
                Log.d(TAG, errorMsg);
                callback.OnKSMakeLocalTxtFail(errorMsg);
            }
        }
    }

    @Override
    public void cancelCallback() {
        callback = null;
    }

    /**
     * Returns the line itself when it is a heading, otherwise null. It needs "第" at the start, at
     * most 50 characters, and a marker after position 0. The first marker found in the order 章, 节,
     * 回, 卷, 次, 册, 部, 集 is used: "第十二章 归来" has 章 at index 3, so it is a heading, while "第" alone
     * finds no marker and returns null.
     */
    private String getChapterTitle(String content) {
        if (!content.startsWith("第")) {
            return null;
        }
        if (content.length() > 50) {
            return null;
        }
        int indexStart = -1;
        int indexEnd = content.indexOf("章");
        if (indexEnd == -1) {
            indexEnd = content.indexOf("节");
            if (indexEnd == -1) {
                indexEnd = content.indexOf("回");
                if (indexEnd == -1) {
                    indexEnd = content.indexOf("卷");
                    if (indexEnd == -1) {
                        indexEnd = content.indexOf("次");
                        if (indexEnd == -1) {
                            indexEnd = content.indexOf("册");
                            if (indexEnd == -1) {
                                indexEnd = content.indexOf("部");
                                if (indexEnd == -1) {
                                    indexEnd = content.indexOf("集");
                                }
                            }
                        }
                    }
                }
            }
        }
        indexStart = content.indexOf("第");
        // The startsWith check above makes indexStart 0, so this reduces to a marker found after
        // the first character.
        if (indexStart == 0 && indexStart < indexEnd) {
            return content;
        } else {
            return null;
        }
    }
}
