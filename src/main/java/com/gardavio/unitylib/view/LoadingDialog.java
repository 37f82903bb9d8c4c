/*
 * Shows a full-screen, portrait-locked, modal progress dialog that callers drive through
 * updateProgress. The user cannot close it: it is not cancelable, the key listener consumes every
 * key, and onBackPressed does nothing. Only code can dismiss it.
 */
package com.gardavio.unitylib.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.gardavio.unitylib.R;

/**
 * Loading dialog with progress
 */
public class LoadingDialog extends Dialog {

    private final ProgressBar progressBar;
    private final Context context;

    public LoadingDialog(Context context) {
        super(context, R.style.common_dialog_style);
        this.context = context;
        setContentView(R.layout.dialog_loading);
        progressBar = findViewById(R.id.loading_progressbar);
        // Must come after setContentView, since it sizes the window that holds the inflated
        // layout.
        fillScreen(this);
        setCancelable(false);
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true marks every key event as handled, so none reaches the dialog's
                // default key handling.
                return true;
            }
        });
    }

    public void updateProgress(int value, int max) {
        // Max is set before progress so the value is checked against the new range rather than
        // clamped to the old one; for example (30, 60) shows half.
        progressBar.setMax(max);
        progressBar.setProgress(value);
    }

    private void fillScreen(Dialog dialog) {
        final Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        Display display = window.getWindowManager().getDefaultDisplay();
        // 为获取屏幕宽、高
        layoutParams.width = display.getWidth();
        // These Display calls give the default display size in pixels, so the dialog covers the
        // whole screen.
        layoutParams.height = display.getHeight();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        window.setAttributes(layoutParams);
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }


}
