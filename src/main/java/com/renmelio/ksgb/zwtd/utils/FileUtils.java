/*
 * Helpers for reading a user-picked text file. One maps a Uri to a filesystem path, copying
 * content-provider data into the cache directory when needed. The other guesses the file's
 * encoding from its first 64 KB.
 */
package com.renmelio.ksgb.zwtd.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * file:// 直接取路径; content:// 复制到缓存目录(保留文件名)后返回该路径
     */
    public static String getFileAbsolutePath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String name = uri.getLastPathSegment();
        try {
            Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (c != null) {
                if (c.moveToFirst() && c.getString(0) != null)
                    name = c.getString(0);
                c.close();
            }
            // getName strips any directory parts, so the copy lands directly in the cache
            // directory; a later file with the same name overwrites it.
            File file = new File(context.getCacheDir(), new File(name).getName());
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            return file.getPath();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            // On any failure the raw Uri path comes back instead.
            return uri.getPath();
        }
    }

    /**
     * 文本编码: 按BOM判断, 否则前64K是合法UTF-8则为UTF-8, 不是则GBK
     */
    public static String getFileIncode(File file) {
        byte[] buf = new byte[65536];
        int len = 0;
        try {
            FileInputStream in = new FileInputStream(file);
            int n;
            // A single read can return fewer bytes than asked, so this loops until 64 KB are read
            // or the file ends.
            while (len < buf.length && (n = in.read(buf, len, buf.length - len)) > 0) {
                len += n;
            }
            in.close();
        } catch (Exception e) {
            return null;
        }
        if (len >= 3 && (buf[0] & 0xff) == 0xEF && (buf[1] & 0xff) == 0xBB && (buf[2] & 0xff) == 0xBF)
            return "UTF-8";
        if (len >= 2 && (buf[0] & 0xff) == 0xFF && (buf[1] & 0xff) == 0xFE)
            return "UTF-16LE";
        if (len >= 2 && (buf[0] & 0xff) == 0xFE && (buf[1] & 0xff) == 0xFF)
            return "UTF-16BE";
        // UTF-8 decodes to no more chars than bytes, so this buffer cannot overflow. Because
        // endOfInput is false, a character cut at the 64 KB mark is not an error. An empty file
        // decodes cleanly and comes out as UTF-8.
        CharBuffer out = CharBuffer.allocate(len + 1);
        if (Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(buf, 0, len), out, false).isError())
            return "GBK";
        return "UTF-8";
    }
}
