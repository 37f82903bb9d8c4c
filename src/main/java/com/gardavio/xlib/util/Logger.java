/*
 * Wraps android.util.Log, Toast and AlertDialog. Calls without a tag use one shared tag, which
 * init switches from the default to the package name. toast(String) and init both read the context
 * kept by XLib, so XLib.init must run before either.
 */
package com.gardavio.xlib.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

/**
 * Log lines under one tag, toasts, and two- or three-button dialogs.
 */
public class Logger {
    private static String tag = "xlib";

    /**
     * All three methods must be implemented, even when the dialog has only two buttons.
     */
    public interface DialogListener {
        void onPositiveButtonClick(DialogInterface dialog, int which);

        void onNegativeButtonClick(DialogInterface dialog, int which);

        void onNeutralButtonClick(DialogInterface dialog, int which);
    }

    /**
     * Logs under the application's package name from here on. XLib.init must come first.
     */
    public static void init() {
        tag = XLib.getContext().getPackageName();
    }

    public static void log(String msg) {
        Log.i(tag, msg);
    }

    /**
     * Overloads that take logTag ignore the shared tag, so init does not change them.
     */
    public static void log(String logTag, String msg) {
        Log.i(logTag, msg);
    }

    /**
     * Logs at info level with the stack trace, unlike error, which uses error level.
     */
    public static void log(String msg, Throwable e) {
        Log.i(tag, msg, e);
    }

    /**
     * Verbose level, the lowest.
     */
    public static void trace(String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String logTag, String msg) {
        Log.d(logTag, msg);
    }

    public static void info(String msg) {
        Log.i(tag, msg);
    }

    public static void info(String logTag, String msg) {
        Log.i(logTag, msg);
    }

    public static void warn(String msg) {
        Log.w(tag, msg);
    }

    public static void error(String msg) {
        Log.e(tag, msg);
    }

    public static void error(String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    /**
     * Toast.makeText needs a thread with a Looper, so call this from the main thread.
     */
    public static void toast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the toast with the context given to XLib.init.
     */
    public static void toast(String msg) {
        toast(XLib.getContext(), msg);
    }

    public static void showDialog(Context context, String title, String msg, String positive,
                                  String negative, DialogListener listener) {
        // The null neutral text leaves out the third button, so onNeutralButtonClick is never
        // called from here.
        showThreeButtonDialog(context, title, msg, positive, negative, null, listener);
    }

    /**
     * Each button calls its method of the listener. A null neutral text leaves that button out.
     */
    public static void showThreeButtonDialog(Context context, String title, String msg, String positive,
                                             String negative, String neutral, final DialogListener listener) {
        // The context has to be able to host a window, such as an Activity; the application
        // context kept by XLib cannot.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // AlertDialog closes itself after any button click, so the listener need
                        // not dismiss it.
                        listener.onPositiveButtonClick(dialog, which);
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNegativeButtonClick(dialog, which);
                    }
                });
        if (neutral != null) {
            builder.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onNeutralButtonClick(dialog, which);
                }
            });
        }
        // The built dialog is not returned, so callers can only dismiss it through the
        // DialogInterface passed to the listener.
        builder.show();
    }
}
