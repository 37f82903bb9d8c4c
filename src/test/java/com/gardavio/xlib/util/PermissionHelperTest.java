/*
 * Checks that PermissionHelper asks only for permissions not yet granted and passes the outcome of
 * a request to its callback, naming only the refused permissions.
 */
package com.gardavio.xlib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    /**
     * Each callback appends one line, so the order of the answers is checked as a whole.
     */
    private final List<String> answers = new ArrayList<>();
    private final PermissionHelper.PermissionCallback callback = new PermissionHelper.PermissionCallback() {
        @Override
        public void onSuccess() {
            answers.add("success");
        }

        @Override
        public void onRefuse(List<String> refusedPermissions) {
            answers.add("refused " + refusedPermissions);
        }
    };

    @Test
    public void asksOnlyForMissingPermissionsAndReportsTheRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        PermissionHelper.requestPermissions(activity, callback, Manifest.permission.CAMERA);
        // CAMERA is already granted, so no request reaches the system.
        assertNull(shadow.getLastRequestedPermission());

        PermissionHelper.requestPermissions(activity, callback,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Of the three permissions, CAMERA is already held, so the request carries only the other
        // two.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(2, request.requestedPermissions.length);
        // The request is answered by hand, with RECORD_AUDIO granted and WRITE_EXTERNAL_STORAGE
        // denied, and fed back with the request code PermissionHelper chose.
        PermissionHelper.onRequestPermissionsResult(activity, request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        // Two answers over both calls: success, then a refusal listing only the denied permission.
        assertEquals("[success, refused [android.permission.WRITE_EXTERNAL_STORAGE]]", answers.toString());
    }
}
