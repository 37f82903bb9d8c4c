/*
 * Application subclass that sets up configuration, logging, app storage folders, the push
 * installation, xUtils and crash handling at startup. It also tracks open activities so exit() can
 * finish them and end the process. onCreate stores the running object as the static instance that
 * getInstance returns. Activities register through addActivity into a weakly held set, which
 * exit() walks.
 */
package com.gardavio.unitylib;

import android.app.Activity;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import cat.ereza.customactivityoncrash.config.CaocConfig;

import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.cj;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.y;
import com.gardavio.unitylib.activity.ErrorActivity;
import com.gardavio.unitylib.activity.MainActivity;
import com.gardavio.unitylib.activity.StartActivity;
import com.gardavio.unitylib.helper.AppInstallChecker;
import com.gardavio.unitylib.helper.AppUpdater;
import com.gardavio.unitylib.helper.Config;
import com.gardavio.unitylib.helper.FileUtils;
import com.gardavio.xlib.util.XLib;
import com.gardavio.xlib.util.Logger;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.xutils.x;

/**
 * MainApplication，单例模式，包括初始化、关闭所有Activity
 */
public class MainApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Config must be initialized before the debug flag and the getInstance calls below use it.
        // A current version of 0 turns on debug mode.
        Config.init(this);
        if (AppUpdater.getCurrentVersion(this) == 0) {
            Config.debugMode = true;
        }
        Config.getInstance().putInt("deviceWidth", AppInstallChecker.getDeviceWidth(this));
        XLib.init(this);
        Logger.init();
        FileUtils.createAppDirectories();

        y.a(this,
                "YOUR_APP_ID",
                "YOUR_APP_KEY");

        y.a(false);

        // On success, the string that the installation object returns is stored under
        // "leanCloudId" in Config. On failure it is only logged, so the key may stay unset.
        AVInstallation.a().a(new cj() {
            @Override
            public void b(AVException e) {
                if (e == null) {
                    Config.getInstance().putString("leanCloudId", AVInstallation.a().b());
                } else {
                    Logger.error("Leancloud 推送初始化失败", e);
                }
            }
        });
        PushService.a(this, StartActivity.class);

        x.Ext.init(this);

        // 崩溃异常处理初始化
        CaocConfig.Builder.create()
                .backgroundMode(CaocConfig.BACKGROUND_MODE_SILENT)
                .enabled(true)
                .showErrorDetails(true)
                .showRestartButton(true)
                .minTimeBetweenCrashesMs(2000)
                .errorActivity(ErrorActivity.class)
                .apply();

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * This is set in onCreate, so after startup getInstance returns the running application
     * object.
     */
    private static MainApplication instance;

    public static synchronized MainApplication getInstance() {
        if (null == instance) {
            instance = new MainApplication();
        }
        return instance;
    }

    // Held weakly, so a finished activity can still be collected.
    private Set<Activity> activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    /**
     * The collection is a set, so adding the same activity twice keeps only one entry.
     */
    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * exit application.
     */
    public void exit() {
        // Each tracked activity is finished, then System.exit(0) in the finally block ends the
        // process even if finishing throws.
        try {
            for (final Activity activity : activities) {
                if (null != activity) {
                    if (activity instanceof MainActivity) {
                        Logger.log("unity关闭");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                activity.finish();
                            }
                        }).run();
                    } else {
                        Logger.log(activity.getCallingPackage() + "关闭");
                        activity.finish();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            System.exit(0);
        }
    }
}
