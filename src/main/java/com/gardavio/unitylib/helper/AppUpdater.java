/*
 * Checks a remote version file against the installed versionCode and, when the remote one is
 * newer, shows one of three dialogs through the caller's Handler: a browser prompt if an install
 * was already accepted, otherwise a patch or a full-package offer. checkUpdate must run first,
 * because it stores the Context in a static field that the dialog callbacks and getSourceApkPath
 * read later. Accepting an offer sets isPlanInstall in Config, shows the progress views and passes
 * a URL to DownloadService. applyPatch rebuilds an APK from the installed source APK and a patch.
 * The channel read from channel.txt selects which version file is queried.
 */
package com.gardavio.unitylib.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import com.umeng.update.util.DeltaUpdate;
import com.gardavio.unitylib.DownloadService;
import com.gardavio.unitylib.R;
import com.gardavio.xlib.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdater {
    /**
     * Set by checkUpdate and read later by the posted runnables and getSourceApkPath. It must be
     * an Activity, because the dialog handlers cast it to one to find the progress views.
     */
    private static Context appContext;
    /**
     * Example: latest 42 and current 40 stores 42 as planInstallVersion. If isPlanInstall is
     * already true, the browser dialog follows. Otherwise the patch for 42-40 is probed and the
     * patch or full dialog follows. When latest is not greater, the planned-install flag is
     * cleared. This includes -1 from an empty fetch and 0 from unparsable JSON.
     */
    public static void checkUpdate(Context context, Handler handler){
        appContext = context;
        int latestVersion = getLatestVersion();
        int currentVersion = getCurrentVersion(context);
        Logger.debug("当前版本："+currentVersion+"，最新版本："+latestVersion);

        // The patch name carries both the target and the source version, so every pair of versions
        // needs its own patch file.
        if(latestVersion>currentVersion){
            //检测补丁
            String patchUrl = "http://upd.example/pano_android/patches/" + latestVersion + "-" + currentVersion + "-default.patch";
            boolean isHavePatch;

            //存储当前请求更新的版本号
            Config.getInstance().putInt("planInstallVersion", latestVersion);

            //判断是否要自动安装更新
            if(Config.getInstance().getBoolean("isPlanInstall")){
                // The cast requires an Activity. Skipping the dialog while the Activity is
                // finishing avoids posting UI to a screen that is going away.
                if(((Activity)context).isFinishing()){
                    Logger.warn("StartActivity 已关闭，不再弹出更新提示");
                }else{
                    showInstallBrowserDialog(handler);
                }
            }else{

                Logger.debug("补丁判断链接："+patchUrl);
                // Only a non-null HEAD result counts as the patch existing. Any null result,
                // whatever its cause, counts as no patch.
                isHavePatch = (HttpUtil.head(patchUrl)==null)?false:true;
                boolean isLoadSuccess = DeltaUpdate.a;

                // A patch is offered only when both the HEAD check and isLoadSuccess hold.
                // Otherwise isHavePatch is forced to false so the full package dialog is used.
                if(isHavePatch && isLoadSuccess){
                    Logger.debug("有补丁");
                }else{
                    Logger.debug("isHavePatch:"+isHavePatch+",isLoadSuccess:"+isLoadSuccess);
                    isHavePatch = false;
                }
                // The finishing check comes before the choice of dialog, so neither offer is
                // posted for a closing Activity.
                if(((Activity)context).isFinishing()){
                    Logger.debug("StartActivity已关闭，不再弹出更新提示");
                }else if(isHavePatch){
                    showPatchUpdateDialog(handler, latestVersion, patchUrl);
                }else{
                    showFullUpdateDialog(handler, latestVersion);
                }
            }
        } else {
            Config.getInstance().putBoolean("isPlanInstall", false);
        }
    }

    /**
     * Posts to the handler, then loads the notes text for newVersion asynchronously and shows a
     * confirm dialog made of the version message plus those notes.
     */
    private static void showFullUpdateDialog(Handler handler, final int newVersion){
        handler.post(new Runnable() {
            @Override
            public void run() {
                BackgroundLoader.loadStringAsync("http://static.example/history/" + newVersion + ".txt", new BackgroundLoader.ResultCallback() {
                    @Override
                    public void onLoaded(String result) {
                        // A null result becomes an empty string; without this, string
                        // concatenation would print the word null in the dialog.
                        if(result==null){
                            result = "";
                        }
                        Logger.showDialog(appContext, appContext.getString(R.string.audo_update), appContext.getString(R.string.is_install_text_left) + newVersion + appContext.getString(R.string.is_install_text_right) + "\n" + result, appContext.getString(R.string.sure), appContext.getString(R.string.cancel), new Logger.DialogListener() {
                            // Cancel and neutral do nothing and leave isPlanInstall unchanged, so
                            // the same offer reappears on the next check.
                            @Override
                            public void onNegativeButtonClick(DialogInterface dialog, int which) {

                            }
                            // Setting isPlanInstall makes the next checkUpdate show the browser
                            // prompt instead of a new download offer. The progress views are then
                            // revealed and the full download starts.
                            @Override
                            public void onPositiveButtonClick(DialogInterface dialog, int which) {
                                //设置自动重装
                                Config.getInstance().putBoolean("isPlanInstall",true);

                                //显示更新进度界面
                                ((Activity) appContext).findViewById(R.id.start_update).setVisibility(View.VISIBLE);
                                ((Activity) appContext).findViewById(R.id.start_update_text).setVisibility(View.VISIBLE);

                                //下载全量更新包
                                AppUpdater.downloadFullPackage(appContext, newVersion);
                            }

                            @Override
                            public void onNeutralButtonClick(DialogInterface dialog, int which) {

                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Same flow as showFullUpdateDialog, except for the patch wording and, on accept, a
     * downloadPatch call with the URL that checkUpdate probed.
     */
    private static void showPatchUpdateDialog(Handler handler, final int newVersion, final String patchUrl){
        handler.post(new Runnable() {
            @Override
            public void run() {
                BackgroundLoader.loadStringAsync("http://static.example/history/" + newVersion + ".txt", new BackgroundLoader.ResultCallback() {
                    @Override
                    public void onLoaded(String result) {
                        if(result==null){
                            result = "";
                        }
                        Logger.showDialog(appContext, appContext.getString(R.string.audo_update), appContext.getString(R.string.is_install_text_left) + newVersion + appContext.getString(R.string.is_install_patch_text_right) + "\n" + result, appContext.getString(R.string.sure), appContext.getString(R.string.cancel), new Logger.DialogListener() {
                            @Override
                            public void onNegativeButtonClick(DialogInterface dialog, int which) {

                            }

                            @Override
                            public void onPositiveButtonClick(DialogInterface dialog, int which) {
                                //设置自动重装
                                Config.getInstance().putBoolean("isPlanInstall", true);

                                //显示更新进度界面
                                ((Activity) appContext).findViewById(R.id.start_update).setVisibility(View.VISIBLE);
                                ((Activity) appContext).findViewById(R.id.start_update_text).setVisibility(View.VISIBLE);
                                //下载补丁
                                AppUpdater.downloadPatch(appContext, patchUrl);
                            }
                            @Override
                            public void onNeutralButtonClick(DialogInterface dialog, int which) {

                            }
                        });
                    }
                });
            }
        });

    }

    /**
     * Shown when an earlier update was already accepted. Accepting opens a fixed web page through
     * ACTION_VIEW, and it does not touch isPlanInstall.
     */
    private static void showInstallBrowserDialog(Handler handler){
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.showDialog(appContext, appContext.getString(R.string.audo_update), appContext.getString(R.string.install_browser_text), appContext.getString(R.string.sure), appContext.getString(R.string.cancel), new Logger.DialogListener() {
                    @Override
                    public void onNegativeButtonClick(DialogInterface dialog, int which) {

                    }

                    @Override
                    public void onPositiveButtonClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://fir.im/wepano"));
                        // Without a catch, a device with no app for ACTION_VIEW would crash here;
                        // the exception is only logged instead.
                        try {
                            appContext.startActivity(intent);
                        }catch (ActivityNotFoundException e){
                            Logger.debug("未能找到可用以打开网页的应用 = =");
                        }
                    }
                    @Override
                    public void onNeutralButtonClick(DialogInterface dialog, int which) {

                    }
                });
            }
        });
    }

    /**
     * Returns -1 when the response is null or empty and 0 when parsing fails or the main field is
     * absent. Neither value exceeds a versionCode of 0 or more, so checkUpdate treats both as no
     * update.
     */
    public static int getLatestVersion(){
        int latestVersion = 0;
        //URL 中附加时间戳
        long currentTime = System.currentTimeMillis();
        // The millisecond timestamp makes every request URL distinct, so an intermediate cache
        // cannot return an outdated version file.
        String latestVersionInfoUrl = "http://upd.example/pano_android/latest-"+getChannel()+".json?_="+currentTime;
        Logger.debug("新版获取地址："+latestVersionInfoUrl);
        String infoJSON = HttpUtil.get(latestVersionInfoUrl);
        if(infoJSON!=null && infoJSON.length()!=0){
            JSONObject json;
            try {
                json = new JSONObject(infoJSON);
                latestVersion = json.getInt("main");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            latestVersion = -1;
        }
        return latestVersion;
    }

    /**
     * Returns the versionCode of this package, or 0 when the lookup throws NameNotFoundException.
     */
    public static int getCurrentVersion(Context context){
        int currentVersion = 0;
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);

            currentVersion = info.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return currentVersion;
    }

    /**
     * If FileUtils reports a local path where the file already exists, that file is installed
     * directly and nothing is downloaded. Otherwise DownloadService receives the URL in the url
     * extra.
     */
    public static void downloadFullPackage(Context context,int newVersion) {
        String fullPackageUrl = "http://upd.example/pano_android/full/" + newVersion + "-default.ap_";
        Intent downLoadIntent;
        String destPath = FileUtils.getDownloadPath(context, Uri.parse(fullPackageUrl));
        if(destPath=="")Logger.debug("未能找到合适的新版下载位置……");
        if((new File(destPath)).exists()){
            FileUtils.installApk(context, new File(destPath));
        }else{
            downLoadIntent = new Intent(context, DownloadService.class);
            downLoadIntent.putExtra("url", fullPackageUrl);
            Logger.debug("新版链接：" + downLoadIntent.getStringExtra("url"));
            context.startService(downLoadIntent);
        }
    }

    /**
     * Sends the patch URL to DownloadService the same way as downloadFullPackage, but without
     * checking for an existing local file first.
     */
    public static void downloadPatch(Context context,String patchUrl){
        Intent downLoadIntent = new Intent(context, DownloadService.class);
        downLoadIntent.putExtra("url", patchUrl);
        Logger.debug("新版补丁链接：" + downLoadIntent.getStringExtra("url"));

        context.startService(downLoadIntent);
    }

    /**
     * Rebuilds an APK at destPath from the installed APK and the file at patchPath. It reads
     * appContext through getSourceApkPath, so checkUpdate must already have run.
     */
    public static void applyPatch(String destPath,String patchPath){
        String oldApkPath = getSourceApkPath();
        try {
            Logger.debug("AutoUpdate","source file: " + oldApkPath);
            Logger.debug("AutoUpdate","dest file: " + destPath);
            Logger.debug("AutoUpdate","diff file: " + patchPath);

            // Invoke bspatch
            if(!DeltaUpdate.a){
                Logger.warn("load bspatch 异常");
            }else{
                // Both a zero and a nonzero exit code are only logged; nothing is returned to the
                // caller.
                int retCode = DeltaUpdate.bspatch(oldApkPath, destPath, patchPath);
                if ( retCode == 0 )
                    Logger.info("AutoUpdate", "bspatch exit code: " + retCode);
                else {
                    Logger.info("AutoUpdate", "bspatch exit with code: " + retCode);
                }
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, including a NullPointerException when
            // appContext was never set.
            Logger.error("doPatch错误", e);
        }
    }

    /**
     * Reads ApplicationInfo.sourceDir for this package, or returns an empty string when the lookup
     * fails.
     */
    private static String getSourceApkPath() {
        String apkSourcePath = "";
        try {
            String pkgName = appContext.getPackageName();
            Logger.debug("AutoUpdate","Got Package Name: " + pkgName);

            PackageManager pm = appContext.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, 0);

            Logger.debug("AutoUpdate", "Got Package Source Path: " + appInfo.sourceDir);
            apkSourcePath = appInfo.sourceDir;
        }catch (PackageManager.NameNotFoundException e) {
            Logger.error("AutoUpdate" + e.getMessage(), e);
        }
        return apkSourcePath;
    }

    /**
     * Uses the first line of channel.txt, trimmed, as the channel. A missing file, a zero-length
     * file or a read error leaves the default value release.
     */
    public static String getChannel(){
        File f = new File(FileUtils.getWepanoDirectory()+ File.separator+"channel.txt");
        String channelStr = "release";
        try {
            InputStreamReader fr = new InputStreamReader(new FileInputStream(f));
            BufferedReader br = new BufferedReader(fr);
            try {
                String line = br.readLine();
                if (line != null) {
                    channelStr = line.trim();
                }
                br.close();
            } catch (IOException e) {

            }

        } catch (FileNotFoundException e) {
            return channelStr;
        }
        return channelStr;
    }

    /**
     * Overwrites channel.txt with channelStr. getChannel reads back only its first line, trimmed.
     */
    public static void saveChannel(String channelStr) {
        File f = new File(FileUtils.getWepanoDirectory() + File.separator + "channel.txt");
        try {
            if (!f.exists()) {
                f.createNewFile();
            }
            FileWriter fw = new FileWriter(f);
            fw.write(channelStr);
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Maps the three known channel codes to display names and returns any other value unchanged.
     */
    public static String getChannelName(){
        String channelStr = getChannel();
        if(channelStr.equals("release")){
            channelStr = "标准版";
        } else if (channelStr.equals("beta")) {
            channelStr = "测试版";
        } else if (channelStr.equals("dev")){
            channelStr = "开发版";
        }
        return channelStr;
    }
}
