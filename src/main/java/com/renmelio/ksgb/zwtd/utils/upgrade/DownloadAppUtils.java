/*
 * Downloads an APK with the system DownloadManager into the app's external Downloads folder, then
 * opens the installer on it. The id returned by enqueue links the request to its completion
 * broadcast.
 */
package com.renmelio.ksgb.zwtd.utils.upgrade;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

public class DownloadAppUtils {

    /**
     * 用系统下载器下载apk, 完成后打开安装界面
     */
    public static void downloadForAutoInstall(Context context, String url, String fileName, String title) {
        // Application context, so the receiver outlives the calling screen.
        final Context app = context.getApplicationContext();
        final DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(app, Environment.DIRECTORY_DOWNLOADS, fileName);
        final long id = dm.enqueue(request);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The completion broadcast comes for every download, so other downloads are
                // ignored by id.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id)
                    return;
                app.unregisterReceiver(this);
                // Null means there is no downloaded file to install, so the installer is not
                // opened.
                Uri apk = dm.getUriForDownloadedFile(id);
                if (apk == null)
                    return;
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(apk, "application/vnd.android.package-archive");
                // NEW_TASK is needed to start an activity from a non-activity context. The read
                // grant lets the installer open the content Uri.
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                app.startActivity(install);
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
}
