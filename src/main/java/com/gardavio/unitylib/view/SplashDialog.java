package com.gardavio.unitylib.view;

import android.app.Dialog;
import android.content.Context;

import com.gardavio.unitylib.R;

/**
 * Covers the Unity player while the engine loads. Back does not close it: Unity's scripts close it
 * through MainActivity.dismissSplash once the first scene shows.
 */
public class SplashDialog extends Dialog {

    public SplashDialog(Context context) {
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        setContentView(R.layout.dialog_splash);
        setCancelable(false);
    }
}
