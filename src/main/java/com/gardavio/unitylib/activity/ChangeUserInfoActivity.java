/*
 * Shows the change-user-info layout only; it extends Activity, so BaseActivity's setup does not
 * apply.
 */
package com.gardavio.unitylib.activity;

import android.app.Activity;
import android.os.Bundle;

import com.gardavio.unitylib.R;

public class ChangeUserInfoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_user_info);
    }
}
