/*
 * Hosts the Unity player and adds app-side handling around it. It registers itself with
 * MainApplication and passes the "path" and "name" extras of both the launch intent and later
 * intents to WepanoInterface.resultPanoCube. A splash dialog is built on the UI thread after a 300
 * ms wait on a background thread, and dismissSplash closes it if it is showing. Permission results
 * go to PermissionHelper and activity results go to WepanoInterface.
 */
package com.gardavio.unitylib.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.meldavex.presenter.UnityPlayerActivity;
import com.gardavio.unitylib.MainApplication;
import com.gardavio.unitylib.unity.WepanoInterface;
import com.gardavio.unitylib.view.SplashDialog;
import com.gardavio.xlib.util.Logger;
import com.gardavio.xlib.util.PermissionHelper;

public class MainActivity extends UnityPlayerActivity {

    /**
     * Kept so the inner Runnables can build the dialog on this activity.
     */
    private Context context;
    private SplashDialog splashDialog;
    // Splash 是否已经创建了
    private boolean splashCreated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.log("开始载入 Unity");
        super.onCreate(savedInstanceState);
        Logger.log("载入 Unity 完成");
        context = this;
        MainApplication.getInstance().addActivity(this);
        // The launch intent may carry a result too; intents that arrive later come through
        // onNewIntent.
        handleIntent(getIntent());
        Logger.log("解析 Intent 完成");
        showSplash();
        Logger.log("Splash 完成，主线程未被占用");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * 处理 intent 中传过来的 path 和 name
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            String path = intent.getStringExtra("path");
            String name = intent.getStringExtra("name");
            // Both extras must be present; an intent with only one of them is ignored.
            if (path != null && name != null) {
                Logger.log("path: " + path + ", name: " + name);
                WepanoInterface.resultPanoCube(getApplicationContext(), path, name);
            }
        }
    }

    /**
     * 显示启动界面
     */
    private void showSplash() {
        // Splash 只能创建一次
        if (splashCreated) {
            Logger.log("Splash 已创建");
        } else {
            // The wait runs off the main thread so onCreate returns at once; the dialog must be
            // made on the UI thread, which is why runOnUiThread is used.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            splashDialog = new SplashDialog(context);
                            splashDialog.show();
                            Logger.log("正在创建 Splash");
                            // The flag is set only after the dialog is shown, on the UI thread.
                            splashCreated = true;
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * 关闭启动界面
     */
    public void dismissSplash() {
        // splashCreated is checked first so splashDialog is never read before it exists; a call in
        // the first 300 ms, or after the dialog is gone, only logs.
        if (splashCreated && splashDialog.isShowing()) {
            Logger.log("正在销毁 Splash");
            splashDialog.dismiss();
        } else {
            Logger.log("Splash 已被销毁");
        }
    }

    /**
     * 权限申请回调
     *
     * @param requestCode  请求码
     * @param permissions  权限
     * @param grantResults 赋权结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * 把返回结果交给 WepanoInterface 处理
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // super runs first, then WepanoInterface gets the result along with this activity.
        WepanoInterface.onActivityResult(requestCode, resultCode, intent, this);
    }
}
