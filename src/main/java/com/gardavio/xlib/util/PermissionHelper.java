package com.gardavio.xlib.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions: asks only for those not yet granted and reports the answer to a callback.
 * The activity or fragment hands its onRequestPermissionsResult on to this class.
 */
public class PermissionHelper {

    public interface PermissionCallback {
        void onSuccess();

        void onRefuse(List<String> refusedPermissions);
    }

    private static class Request {
        final PermissionCallback callback;
        final List<String> permissions;

        Request(PermissionCallback callback, List<String> permissions) {
            this.callback = callback;
            this.permissions = permissions;
        }
    }

    private static final SparseArray<Request> pending = new SparseArray<>();
    private static int lastCode = 0;

    public static void requestPermissions(Activity activity, PermissionCallback callback, String... permissions) {
        List<String> missing = missing(activity, permissions);
        if (missing.isEmpty()) {
            callback.onSuccess();
        } else {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), register(callback, missing));
        }
    }

    public static void requestPermissions(Fragment fragment, PermissionCallback callback, String... permissions) {
        List<String> missing = missing(fragment.getContext(), permissions);
        if (missing.isEmpty()) {
            callback.onSuccess();
        } else {
            fragment.requestPermissions(missing.toArray(new String[0]), register(callback, missing));
        }
    }

    /**
     * Calls onSuccess when every asked permission was granted, else onRefuse with the others. An
     * answer that left a permission out (a cancelled request) counts as a refusal.
     */
    public static void onRequestPermissionsResult(Object host, int requestCode, String[] permissions, int[] grantResults) {
        Request request = pending.get(requestCode);
        if (request == null) {
            return;
        }
        pending.remove(requestCode);
        List<String> refused = new ArrayList<>(request.permissions);
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                refused.remove(permissions[i]);
            }
        }
        if (refused.isEmpty()) {
            request.callback.onSuccess();
        } else {
            request.callback.onRefuse(refused);
        }
    }

    /**
     * A toast naming the refused permissions, so it still shows when the screen closes right after.
     */
    public static void showRefusedPermissions(Context context, List<String> refusedPermissions) {
        Toast.makeText(context, "未获得权限：" + refusedPermissions, Toast.LENGTH_LONG).show();
    }

    private static List<String> missing(Context context, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /**
     * Request codes cycle through 1 to 255, the range a support fragment may use.
     */
    private static int register(PermissionCallback callback, List<String> permissions) {
        lastCode = lastCode % 255 + 1;
        pending.put(lastCode, new Request(callback, permissions));
        return lastCode;
    }
}
