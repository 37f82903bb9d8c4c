/*
 * Downloads a file from the "url" extra with the system DownloadManager into the app's external
 * Downloads folder, then installs it once the download finishes. onStartCommand enqueues the
 * request, stores the manager, id and file name in fields, and registers a completion receiver.
 * The receiver checks the id and calls handleDownloadComplete. That method reads the status and
 * installs the file, either directly or after applying a patch. If patching produces no APK, it
 * starts a full package download instead. It then releases the cursor and the receiver.
 */
package com.gardavio.unitylib;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.webkit.MimeTypeMap;

import com.gardavio.unitylib.helper.AppUpdater;
import com.gardavio.unitylib.helper.FileUtils;
import com.gardavio.xlib.util.Logger;

import java.io.File;

/**
 * 下载服务，使用Android系统提供的下载服务完成下载，完成后自动安装。
 */
public class DownloadService extends Service {

    /**
     * These are set in onStartCommand so the completion handler can query the same manager, match
     * the same id and rebuild the same file paths.
     */
    private DownloadManager downloadManager;
    private long downloadId;
    private String fileName;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can restart the service with a null intent, so this case only shows a toast
        // and returns.
        if (intent == null) {
            Logger.toast(this, getString(R.string.err_open_download));
            return super.onStartCommand(intent, flags, startId);
        }
        String url = intent.getStringExtra("url");
        if (url == null) {
            Logger.toast(this, getString(R.string.not_have_download));
            return super.onStartCommand(intent, flags, startId);
        }

        // 获取下载地址
        Uri uri = Uri.parse(url);

        // 新建下载工具对象
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // The name is the last path segment with "ap_" replaced by "apk". A path /dl/update.ap_
        // gives update.apk. A path /dl/v3.patch stays v3.patch, which later selects the patch
        // branch.
        String path = uri.getPath().replace("ap_", "apk");
        String[] parts = path.split("/");
        fileName = parts[parts.length -1];
        Logger.log("appName:" + fileName);
        //设置下载文件存放路径
        request.setDestinationInExternalFilesDir(this.getBaseContext(), Environment.DIRECTORY_DOWNLOADS, fileName);
        // The MIME type is looked up from the extension of the original URL, not from the renamed
        // file.
        request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString())));
        //设置通知栏标题
        request.setTitle(fileName);
        request.setDescription(getString(R.string.wepano_update));

        //开始下载
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // enqueue returns the id that the receiver compares against, and only the most recently
        // enqueued id is kept.
        downloadId = downloadManager.enqueue(request);
        //注册广播接收者，监听下载状态
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * It is registered in onStartCommand and unregistered only in handleDownloadComplete, on both
     * its normal path and its early-return path.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this service's download; another one's completion leaves the receiver waiting.
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == downloadId) {
                handleDownloadComplete(context);
            }
        }
    };


    private void handleDownloadComplete(final Context context) {
        //检查下载状态
        DownloadManager.Query query = new DownloadManager.Query();
        //通过下载的id查找
        query.setFilterById(downloadId);
        // The id filter matches a single row, so only the first row is read.
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            switch (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                //下载暂停
                case DownloadManager.STATUS_PAUSED:
                    Logger.log(">>>下载暂停");
                    //下载延迟
                case DownloadManager.STATUS_PENDING:
                    Logger.log(">>>下载延迟");
                    //正在下载
                case DownloadManager.STATUS_RUNNING:
                    Logger.log(">>>正在下载");
                    break;
                //下载完成
                case DownloadManager.STATUS_SUCCESSFUL:
                    //下载完成安装APK
                    Logger.log(">>>下载完成");
                    String oldPath = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() +
                            File.separator + fileName;
                    String newPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                            + File.separator + fileName;
                    // A name containing "patch" is treated as a diff. v3.patch is applied to
                    // produce v3_patch.apk in the same folder, and that APK is installed instead
                    // of the downloaded file.
                    if (fileName.contains("patch")) {
                        String newApkPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                                + File.separator + fileName.replace(".patch", "_patch.apk");
                        AppUpdater.applyPatch(newApkPath, newPath);
                        //构造apk路径
                        File file = new File(newApkPath);
                        //判断安装包是否存在
                        if (!file.exists()) {
                            // A missing output APK means patching failed. The cursor and receiver
                            // are released here because the return skips the cleanup at the end of
                            // the method, and unregistering a receiver twice would throw.
                            Logger.toast(context, getString(R.string.install_patch_err_text));
                            cursor.close();
                            unregisterReceiver(receiver);
                            // The full package is fetched on a new thread, off the main thread
                            // that onReceive runs on.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    AppUpdater.downloadFullPackage(context, AppUpdater.getLatestVersion());
                                }
                            }).start();
                            return;
                        }
                        FileUtils.installApk(context, file);
                    } else {
                        //构造apk路径
                        File file = new File(newPath);
                        //调用工具类installApk() 安装APK
                        FileUtils.installApk(context, file);
                    }
                    //停止服务并关闭广播
                    stopService(new Intent(DownloadService.this, DownloadService.class));
                    break;
                //下载失败
                case DownloadManager.STATUS_FAILED:
                    Logger.log(">>>下载失败");
                    break;
            }
        }
        cursor.close();
        unregisterReceiver(receiver);
    }
}
