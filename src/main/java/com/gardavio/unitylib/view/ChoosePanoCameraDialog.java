/*
 * Offers a dialog of panorama capture choices and hands the chosen mode number to
 * WepanoInterface.takePanorama along with the hosting activity. The constructor wires one click
 * handler to all three choices. It hides each external-app option whose package is not installed,
 * together with the separator line. onClick dispatches by view id, starts the capture and then
 * dismisses the dialog.
 */
package com.gardavio.unitylib.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.activity.StartActivity;
import com.gardavio.unitylib.helper.AppInstallChecker;
import com.gardavio.unitylib.unity.WepanoInterface;

/**
 * Choose a pano camera
 */
public class ChoosePanoCameraDialog extends Dialog implements View.OnClickListener {

    /**
     * Kept as an Activity, not just the Dialog's Context, so takePanorama can be given the
     * Activity itself.
     */
    private final Activity activity;

    public ChoosePanoCameraDialog(Activity context) {
        super(context, R.style.common_dialog_style);
        activity = context;
        setContentView(R.layout.dialog_choose_pano_camera);
        findViewById(R.id.choose_camera_google).setOnClickListener(this);
        findViewById(R.id.choose_camera_cyclops).setOnClickListener(this);
        findViewById(R.id.choose_camera_self).setOnClickListener(this);
        if (!AppInstallChecker.isPackageInstalled(context, "com.google.android.GoogleCamera")) {
            findViewById(R.id.choose_camera_google).setVisibility(View.GONE);
            // The separator is hidden when either external app is missing, so it only shows when
            // both packages are installed.
            findViewById(R.id.choose_camera_self_line).setVisibility(View.GONE);
        }
        if (!AppInstallChecker.isPackageInstalled(context, "com.google.vr.cyclops")) {
            findViewById(R.id.choose_camera_cyclops).setVisibility(View.GONE);
            findViewById(R.id.choose_camera_self_line).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.choose_camera_google) {
            WepanoInterface.takePanorama(activity, 1);
            // Only the two external-app modes (1 and 2) set this static StartActivity flag; mode 4
            // leaves it unchanged.
            StartActivity.isTakePanoramaAndResult = true;

        } else if (id == R.id.choose_camera_cyclops) {
            WepanoInterface.takePanorama(activity, 2);
            StartActivity.isTakePanoramaAndResult = true;

        } else if (id == R.id.choose_camera_self) {
            WepanoInterface.takePanorama(activity, 4);
        }
        // Runs for every click, including an id that matches none of the branches.
        dismiss();
    }

}
