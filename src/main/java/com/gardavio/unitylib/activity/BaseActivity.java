/*
 * Parent of the app's activities: it stores the activity as context, locks portrait, registers
 * with MainApplication and calls AVAnalytics on every resume, calls AVAnalytics again on pause,
 * and fills in a shared action bar layout.
 */
package com.gardavio.unitylib.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.gardavio.unitylib.MainApplication;
import com.gardavio.unitylib.R;

/**
 * 基础Activity，完善功能用
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Set in onCreate, so subclasses can use it only after calling super.onCreate.
     */
    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//锁定屏幕方向为竖屏

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first.
        MainApplication.getInstance().addActivity(this);
        AVAnalytics.b(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.a(this);

    }

    //配置actionBar
    protected void setupActionBar(String title) {
        setupActionBar(title, false, null, null);
    }

    protected void setupActionBar(String title, boolean hide) {
        setupActionBar(title, hide, null, null);
    }

    /**
     * Does nothing unless the layout includes action_bar. Back finishes the activity and hide
     * removes it; the button is shown only with non-empty text and a listener, otherwise its
     * visibility is left unchanged.
     */
    protected void setupActionBar(String title, boolean hide, String btnText, View.OnClickListener btnListener) {
        if (findViewById(R.id.action_bar) != null) {
            ImageView back = (ImageView) findViewById(R.id.actionbar_back);
            TextView titleText = (TextView) findViewById(R.id.actionbar_title);
            Button btn = (Button) findViewById(R.id.actionbar_btn);

            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            titleText.setText(title);
            titleText.getPaint().setFakeBoldText(true);
            if (hide)
                back.setVisibility(View.GONE);

            if (btnText != null && !btnText.isEmpty() && btnListener != null) {
                btn.setVisibility(View.VISIBLE);
                btn.setText(btnText);
                btn.setOnClickListener(btnListener);
            }
        }
    }
}
