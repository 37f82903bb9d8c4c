package com.gardavio.unitylib.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.view.ShareDialog;
import com.gardavio.xlib.util.Logger;

import cn.sharesdk.framework.PlatformDb;
import rx.functions.Action1;

/**
 * Sharing and platform accounts. A share goes out as an Android send intent (title, text and
 * link): to the app of the platform picked in ShareDialog when it is installed, else through the
 * system chooser. Platform sign-in is stood in for (cn.sharesdk.framework.PlatformDb): no account
 * is ever authorized.
 */
public class ShareHelper {

    /** Shows ShareDialog; the platform picked gets the project's title, text and link. */
    public static void showShareDialog(final Activity activity, final String title, final String url,
                                       final String text, String imageUrl) {
        final Dialog[] dialog = new Dialog[1];
        dialog[0] = new ShareDialog(activity, new ShareDialog.ShareListener() {
            @Override
            public void onShare(String to) {
                dialog[0].dismiss();
                Intent intent = sendIntent(title, text, url);
                String app = appOf(to);
                if (AppInstallChecker.isPackageInstalled(activity, app)) {
                    activity.startActivity(intent.setPackage(app));
                } else {
                    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_to)));
                }
            }
        });
        dialog[0].show();
    }

    /** Shares through the system chooser. */
    public static void share(Activity activity, String title, String text, String imageUrl, String url, String siteUrl) {
        activity.startActivity(Intent.createChooser(sendIntent(title, text, url), activity.getString(R.string.share_to)));
    }

    /** Signs out of the platform: no account is ever authorized here, so there is none to remove. */
    public static void removeAccount(Activity activity, String platName) {
        Logger.log("取消授权：" + platName);
    }

    /** Signs in to the platform and hands its account on: none is ever authorized here, so null. */
    public static void authorize(Activity activity, String platform, Action1<PlatformDb> action) {
        action.call(null);
    }

    private static Intent sendIntent(String title, String text, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + text + "\n" + url);
        return intent;
    }

    /** The app that shares to a platform of ShareDialog. */
    private static String appOf(String platform) {
        switch (platform) {
            case "QQ":
                return "com.tencent.mobileqq";
            case "QZone":
                return "com.qzone";
            case "Weibo":
                return "com.sina.weibo";
            default: // Weixin, Moments
                return "com.tencent.mm";
        }
    }
}
