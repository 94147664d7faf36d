/*
 * Wraps Android SharedPreferences as a static key-value store for app settings. init must run
 * first to keep a context, and then the typed getters and setters read and write one private
 * preferences file named by SETTING. The public String constants are the keys callers pass in.
 * Several helpers build compound keys by appending a user id, comment id, book id or page class
 * name to a prefix. Serializable objects take a separate path as Base64 text in the default
 * preferences, a user id can be mirrored to a plain file on external storage, and the VIP, balance
 * and price helpers parse stored strings with fallbacks.
 */
package com.renmelio.ksgb.zwtd.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.renmelio.ksgb.zwtd.KSApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class SettingUtil {

    /**
     * Shared by every method; until init sets it, any call that opens preferences throws a
     * NullPointerException here.
     */
    private static Context mAppContext;

    private static final String SETTING = "RenmeLio_Setting";
    /**
     * Counts calls in START_TIMER. While the stored count is 100 or less, each call adds one and
     * returns false; once it exceeds 100 the method returns true and stops counting. Starting from
     * 0, calls 1 to 101 return false and store 1 to 101, and call 102 sees 101 and returns true.
     */
    public static boolean isShowAD(){
        int r= getInt(SettingUtil.START_TIMER,0);
        if(r>100){
            return true;
        }else{
            r++;
            setInt(SettingUtil.START_TIMER,r);
            return false;
        }
    }

    /**
     * Defaults to true, so the alert counts as due until setFirstAlert(false) has been stored.
     */
    public static boolean isShowFirstAlert(){
        return getBoolean(SettingUtil.FIRST_ALERT,true);
    }
    public static void  setFirstAlert(boolean isset){
        setBoolean(SettingUtil.FIRST_ALERT, isset);
    }

    /**
     * 广告开启次数
     */
    public static final String START_TIMER = "START_TIMER";

    /**
     * 阅读主题
     */
    public static final String THEME = "SettingPopup_Theme";
    public static final String FIRST_ALERT = "FIRST_ALERT";
    /**
     * 翻页模式
     */
    public static final String FLIP_STYLE = "SettingPopup_FlipStyle";
    /**
     * 自动购买章节
     */
    public static final String SETTING_AUTO_BUY_CHAPTER = "SETTING_AUTO_BUY_CHAPTER";


    public static final String SETTING_MULTISCREEN_ALERT = "SETTING_MULTISCREEN_ALERT";

    /**
     * 保存更新书籍的标识符
     */
    public static final String UPDATE_BOOK_CHAPTERS_WITH_KEY = "UPDATE_BOOK_CHAPTERS";

    public static final String USER_ID = "USER_ID";
    public static final String USER_GOLD = "USER_GOLD";

    public static final String VIP_START_TIME = "VIP_START_TIME";
    public static final String VIP_END_TIME = "VIP_END_TIME";
    public static final String VIP_TYPE = "VIP_TYPE";
    public static final String USER_HEADER_IMG_URL = "USER_HEADER_IMG_URL";

    public static final String REGISTER_DEVICE_ID = "REGISTER_DEVICE_ID";

    public static final String USER_NAME = "USER_NAME";
    public static final String QQ = "QQ";
    public static final String WEIXIN = "WEIXIN";

    public static final String UPDATE_BOOK_SHELF = "UPDATE_BOOK_SHELF";
    public static final String PAY_WAY = "PAY_WAY";
    public static final String ACCOUNT_BALANCE = "ACCOUNT_BALANCE";

    /**
     * 所有价格
     */
    public static final String PRICE_INFOS = "PRICE_INFOS";

    /**
     * 折扣
     */
    public static final String VIP_DISCOUNT = "VIP_DISCOUNT";

    /**
     * 当前充值选择项
     */
    public static final String COIN_RECHARGE_SELECTION_INDEX = "COIN_RECHARGE_SELECTION_INDEX";

    /**
     * 基础价格
     */
    public static final String BASE_PRICE = "BASE_PRICE";



    /**
     * 是否需要同步数据
     */
    public static final String IS_NEED_DOWNLOAD_BOOKSHELF_ONLINE = "IS_NEED_DOWNLOAD_BOOKSHELF_ONLINE";

    public static final String BANNER_UPDATE_TIME = "BANNER_UPDATE_TIME_V6";

    /**
     *第三方登陆平台
     */
    public static final String OAUTH_LOGIN_PLATFORM = "OAUTH_LOING_PLATFORM";
    public static final String OAUTH_NICK_NAME = "OAUTH_NICK_NAME";
    public static final String OAUTH_GENDER = "OAUTH_GENDER";
    public static final String OAUTH_UNION_ID = "OAUTH_UNION_ID";
    /**
     *第三方是否已经登录获取token过
     */
    public static final String HAS_BINDING_OAUTH_EVER = "IS_NO_BINDING_OAUTH";

    public static final String UPGRADE_NOTICE_VERSION = "UPGRADE_NOTICE_VERSION";


    public static final String HAS_SEND_COMMENT = "HAS_SEND_COMMENT";
    /**
     * 是否自动升级apk
     */
    public static final String SETTING_AUTO_UPDATE_APP = "SETTING_AUTO_UPDATE_APP";
    public static final String SETTING_VOL_FLIP="SETTING_VOL_FLIP";


    public static final String DRAW_INFO = "BookPageFactory_draw_info";
    public static final String PAINT_INFO = "BookPageFactory_paint_info";

    /**
     * 是否已经显示引导提示
     */
    public static final String GUIDE_READER_SHOWED = "GUIDE_SHOWED_V2";
    /**
     * 上一页蒙层显示
     */
    public static final String IS_PRE_PAGE_OVER = "FlipView_IsPrePageOver";

    /**
     * 页面是否已经显示过（后接页面类名）
     */
    public static final String START_ACTIVITY_PAGE_IS_SHOWN = "START_ACTIVITY_PAGE_IS_SHOWN_";


    public static final String FONTS = "fonts";


    /**
     * Keeps the application context rather than the caller's, so the static field holds no
     * reference to a shorter-lived context such as an Activity.
     */
    public static void init(Context context) {
        mAppContext = context.getApplicationContext();
    }

    /**
     * commit writes synchronously and blocks until the value is on disk, while setInt uses apply;
     * both update the in-memory map at once, so a following get sees the new value.
     */
    public static void setString(String key, String value) {
        SharedPreferences prefs = mAppContext.getSharedPreferences(SETTING,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getString(String key) {
        SharedPreferences prefs = mAppContext.getSharedPreferences(SETTING,
                Context.MODE_PRIVATE);

        // A missing key yields an empty string rather than null; isVIP and getAccountBalance
        // handle that case through their parsing fallbacks.
        return prefs.getString(key, "");
    }

    public static void setInt(String key, int v) {
        SharedPreferences prefs = mAppContext.getSharedPreferences(SETTING,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, v);
        // apply queues the disk write in the background, so isShowAD, addInt and clearInt return
        // without waiting on storage.
        editor.apply();
    }

    public static void setFloat(String key, float v) {
        SharedPreferences prefs = mAppContext.getSharedPreferences(SETTING,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, v);
        editor.commit();
    }


    public static void setLong(String key, long v) {
        SharedPreferences prefs = mAppContext.getSharedPreferences(SETTING,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, v);
        editor.commit();
    }


    public static int getInt(String key) {
        SharedPreferences prefs = mAppContext.getSharedPreferences(SETTING,
                Context.MODE_PRIVATE);

        // A missing key reads as 0, so addInt on a new key stores 1.
        return prefs.getInt(key, 0);
    }

    public static int getInt(String key, int defaultValue) {
        SharedPreferences prefs = mAppContext.getSharedPreferences(SETTING,
                Context.MODE_PRIVATE);

        return prefs.getInt(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        SharedPreferences prefs = mAppContext.getSharedPreferences(SETTING,
                Context.MODE_PRIVATE);

        return prefs.getLong(key, defaultValue);
    }


    public static void addInt(String key) {

        int lastCount = getInt(key);
        setInt(key, lastCount + 1);
    }

    public static float getFloat(String key) {
        SharedPreferences prefs = mAppContext.getSharedPreferences(SETTING,
                Context.MODE_PRIVATE);

        return prefs.getFloat(key, 0f);
    }

    public static float getFloat(String key, float defaultValue) {
        SharedPreferences prefs = mAppContext.getSharedPreferences(SETTING,
                Context.MODE_PRIVATE);

        return prefs.getFloat(key, defaultValue);
    }

    public static void clearInt(String key) {
        setInt(key, 0);
    }

    /**
     * putBoolean takes a primitive, so a null value is unboxed and throws a NullPointerException
     * before anything is written.
     */
    public static void setBoolean(String key, Boolean value) {
        SharedPreferences prefs = mAppContext.getSharedPreferences(SETTING,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static Boolean getBoolean(String key) {
        // Keys never set read as false.
        return getBoolean(key, false);
    }

    public static Boolean getBoolean(
            String key, boolean defaultValue) {
        SharedPreferences prefs = mAppContext.getSharedPreferences(SETTING,
                Context.MODE_PRIVATE);

        return prefs.getBoolean(key, defaultValue);
    }


    /**
     * 保存object
     *
     * @param key
     * @param obj
     */
    public static void saveObject(String key, Object obj) {
        // obj must implement Serializable; otherwise serObject catches the resulting IOException,
        // prints it, and its empty fallback is what gets stored.
        String value = serObject(obj);
        // Objects live in the default shared preferences, not in the RenmeLio_Setting file used by
        // the typed getters and setters, so getString cannot read these keys.
        PreferenceManager.getDefaultSharedPreferences(mAppContext)
                .edit().putString(key, value).apply();
    }

    /**
     * 获取object
     *
     * @param key
     * @return
     */
    @SuppressWarnings("unchecked")
    public static <T> T getObject(String key) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(mAppContext);
        // contains is checked first, so an absent key returns null without decoding; a stored
        // value that fails to deserialize also comes back as null. Because the cast is unchecked,
        // a wrong T only shows up as a ClassCastException where the caller assigns the result.
        return defaultSharedPreferences.contains(key) ? (T) deserObject(defaultSharedPreferences
                .getString(key, null)) : null;
    }

    /**
     * 对象序列化
     *
     * @param obj
     * @return
     */
    public static String serObject(Object obj) {
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        String str = "";
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(obj);
            // Base64.DEFAULT wraps the output into lines, and deserObject decodes with the same
            // flag, which reads that wrapped form back.
            str = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
                if (oos != null) {
                    oos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // On an IOException the method returns str as initialized before the try, since the encode
        // step never ran.
        return str;
    }

    /**
     * 反序列化
     *
     * @param objectStr
     * @return
     */
    @SuppressWarnings("unchecked")
    public static <T> T deserObject(String objectStr) {
        // Malformed Base64 throws IllegalArgumentException from this line, which sits outside the
        // try, so it reaches the caller. Only stream and class-loading failures below turn into a
        // null return.
        byte[] mobileBytes = Base64.decode(objectStr, Base64.DEFAULT);
        ByteArrayInputStream bais = new ByteArrayInputStream(mobileBytes);
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(bais);
            // ClassNotFoundException arises when the stored bytes name a class that is not on the
            // current classpath.
            return (T) ois.readObject();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bais != null) {
                    bais.close();
                }
                if (ois != null) {
                    ois.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * 默认的userid存储地址
     */
    private static final String USER_ID_FILE_PATH = Environment.getExternalStorageDirectory() + "/.cache/kanshuapp/info.conf";

    /**
     * Reads the whole file in 1 KB chunks and decodes the bytes with the platform default charset,
     * the same one saveDefaultUserId encodes with. A missing file, or any exception while opening
     * or reading, gives an empty string rather than null.
     */
    public static String getDefaultUserId() {
        FileInputStream fin = null;
        ByteArrayOutputStream baos = null;
        String userId = null;
        try {
            File file = new File(USER_ID_FILE_PATH);
            if (!file.exists()) {
                return "";
            }
            fin = new FileInputStream(file);
            baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = fin.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            byte[] data = baos.toByteArray();
            // No trimming is done, so any whitespace or newline stored in the file becomes part of
            // the returned id.
            userId = new String(data);
        } catch (Exception e) {
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
                if (fin != null) {
                    fin.close();
                }
            } catch (Exception e) {
            }

        }
        if (userId == null) {
            userId = "";
        }
        return userId;
    }

    /**
     * Returns 1 only while now lies strictly between the stored start and end millisecond times.
     * Long.valueOf throws on blank or non-numeric text, which leaves endTime at 0, so the check
     * fails and 0 is returned. For example, start 1000, end 5000 and now 3000 give 1.
     */
    public static int isVIP() {
        String vipStartTime = getString(VIP_START_TIME);
        String vipEndTime = getString(VIP_END_TIME);
        long timeNow = System.currentTimeMillis();
        long startTime = 0;
        long endTime = 0;
        try {
            startTime = Long.valueOf(vipStartTime);
            endTime = Long.valueOf(vipEndTime);
        } catch (Exception e) {
        }
        if (timeNow > startTime && timeNow < endTime) {
            return 1;
        }
        return 0;
    }


    /**
     * Requires an OAuth login, then applies the same window as isVIP, plus a start less than
     * 120000 ms before now. With start 10,000, end 1,000,000 and now 100,000, the gap is 90,000,
     * so the result is true; at now 140,000 the gap is 130,000, so it is false.
     */
    public static boolean isFreeVip() {
        KSApplication application = KSApplication.getInstance();
        if (!application.isOauthLoggedIn()) {
            return false;
        }
        String vipStartTime = getString(VIP_START_TIME);
        String vipEndTime = getString(VIP_END_TIME);

        long timeNow = System.currentTimeMillis();
        long startTime = 0;
        long endTime = 0;
        try {
            startTime = Long.valueOf(vipStartTime);
            endTime = Long.valueOf(vipEndTime);
        } catch (Exception e) {
        }
        if (timeNow > startTime && timeNow < endTime && (timeNow - startTime) < 120000) {
            return true;
        }
        return false;
    }

    /**
     * A blank or non-integer balance reads as 0. The stored string is fetched twice, once for the
     * blank check and once to parse it.
     */
    public static int getAccountBalance() {
        try {
            if(getString(ACCOUNT_BALANCE).equals("")){
                return 0;
            }else {
                return Integer.valueOf(getString(ACCOUNT_BALANCE));
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Creates the missing parent directories when the file is absent. Errors are printed and
     * dropped, so callers get no signal that the write failed.
     */
    public static void saveDefaultUserId(String userId) {
        FileOutputStream fout = null;
        try {
            File file = new File(USER_ID_FILE_PATH);
            if (!file.exists()) {
                File p = new File(file.getParent());
                p.mkdirs();
            } else {
                file.deleteOnExit();
            }
            // append is false, so any earlier content in the file is replaced rather than
            // extended.
            fout = new FileOutputStream(file, false);
            // A null userId throws here inside the try and is only printed; the bytes use the
            // default charset, which getDefaultUserId decodes with.
            fout.write(userId.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public static void zanComment(String commentId, boolean isZan) {
        try {
            String userId = SettingUtil.getString(SettingUtil.USER_ID);
            // The key is ZAN_COMMENT_ID + user id + comment id with no separator, so likes are
            // kept per user; for example, user 42 and comment 7 give ZAN_COMMENT_427.
            SettingUtil.setBoolean(SettingUtil.ZAN_COMMENT_ID + userId + commentId, isZan);
        } catch (Exception e) {
        }
    }

    public static boolean isCommentZan(String commentId) {
        boolean isZan = false;
        try {
            String userId = SettingUtil.getString(SettingUtil.USER_ID);
            // Falls back to false when no flag is stored for this user and comment.
            isZan = SettingUtil.getBoolean(SettingUtil.ZAN_COMMENT_ID + userId + commentId, isZan);
        } catch (Exception e) {
        }
        return isZan;
    }

    public static void sendComment(String bookId) {
        try {
            String userId = SettingUtil.getString(SettingUtil.USER_ID);
            // The key is HAS_SEND_COMMENT + user id + book id, joined with no separator. If no user id
            // is stored, the user-id part is "".
            SettingUtil.setLong(SettingUtil.HAS_SEND_COMMENT + userId + bookId, System.currentTimeMillis());
        } catch (Exception e) {
        }
    }

    /**
     * True when this user's recorded send time for the book is under 24 hours (86,400,000 ms) old.
     * With no record, sendTime is 0, the gap is the whole current epoch time, and the result is
     * false. A send at 1,000,000 checked at 50,000,000 gives a gap of 49,000,000, which is below
     * the limit, so the result is true.
     */
    public static boolean isCommentToBook(String bookId) {
        boolean isSend = false;
        try {
            String userId = SettingUtil.getString(SettingUtil.USER_ID);
            long sendTime = SettingUtil.getLong(SettingUtil.HAS_SEND_COMMENT + userId + bookId, 0);
            long nowTime = System.currentTimeMillis();
            if (nowTime - sendTime < 24 * 60 * 60 * 1000) {
                isSend = true;
            }
        } catch (Exception e) {
        }
        return isSend;
    }


    /**
     * 当前用户是否赞过该评论
     */
    public static final String ZAN_COMMENT_ID = "ZAN_COMMENT_";



    /**
     * Returns the stored price JSON, or a built-in default document with the same result, status
     * and data shape when nothing is stored; the catch returns that same default.
     */
    public static String getPriceJson() {
        try {
            String json = SettingUtil.getString(SettingUtil.PRICE_INFOS);
            if (json == null || json.equals("")) {
                return "{\"result\":{\"status\":{\"code\":0,\"msg\":\"succ\"},\"data\":{\"buy\":[{\"rmb\":\"2000\",\"coin\":\"2000\",\"send_coin\":\"0\"},{\"rmb\":\"3000\",\"coin\":\"3000\",\"send_coin\":\"500\"},{\"rmb\":\"5000\",\"coin\":\"5000\",\"send_coin\":\"1000\"},{\"rmb\":\"8000\",\"coin\":\"8000\",\"send_coin\":\"1500\"},{\"rmb\":\"10000\",\"coin\":\"10000\",\"send_coin\":\"2500\"},{\"rmb\":\"20000\",\"coin\":\"20000\",\"send_coin\":\"6000\"}],\"vip\":[{\"rmb\":\"1000\",\"coin\":\"0\",\"send_coin\":\"200\",\"days\":\"30\"},{\"rmb\":\"5000\",\"coin\":\"0\",\"send_coin\":\"1500\",\"days\":\"180\"},{\"rmb\":\"9000\",\"coin\":\"0\",\"send_coin\":\"3000\",\"days\":\"365\"}]}}}";
            } else {
                return json;
            }
        } catch (Exception e) {
            return "{\"result\":{\"status\":{\"code\":0,\"msg\":\"succ\"},\"data\":{\"buy\":[{\"rmb\":\"2000\",\"coin\":\"2000\",\"send_coin\":\"0\"},{\"rmb\":\"3000\",\"coin\":\"3000\",\"send_coin\":\"500\"},{\"rmb\":\"5000\",\"coin\":\"5000\",\"send_coin\":\"1000\"},{\"rmb\":\"8000\",\"coin\":\"8000\",\"send_coin\":\"1500\"},{\"rmb\":\"10000\",\"coin\":\"10000\",\"send_coin\":\"2500\"},{\"rmb\":\"20000\",\"coin\":\"20000\",\"send_coin\":\"6000\"}],\"vip\":[{\"rmb\":\"1000\",\"coin\":\"0\",\"send_coin\":\"200\",\"days\":\"30\"},{\"rmb\":\"5000\",\"coin\":\"0\",\"send_coin\":\"1500\",\"days\":\"180\"},{\"rmb\":\"9000\",\"coin\":\"0\",\"send_coin\":\"3000\",\"days\":\"365\"}]}}}";
        }
    }

    /**
     * Goes through setString's synchronous commit, so a following getPriceJson returns this text.
     */
    public static void setPriceJson(String json) {
        SettingUtil.setString(SettingUtil.PRICE_INFOS, json);
    }


    /**
     * The key is the prefix followed directly by the class name. Only true is ever written here,
     * so once a page is marked it stays marked, and isStartActivityPageIsShown reads false until
     * then.
     */
    public static void setStartActivityPageIsShown(String page_class_name) {
        SettingUtil.setBoolean(SettingUtil.START_ACTIVITY_PAGE_IS_SHOWN + page_class_name, true);
    }

    public static boolean isStartActivityPageIsShown(String page_class_name) {
        return SettingUtil.getBoolean(SettingUtil.START_ACTIVITY_PAGE_IS_SHOWN + page_class_name, false);
    }
}
