/*
 * Shows the version with its update channel, switches the channel to beta after three taps on the
 * version text, and logs out. Logging out clears the stored login data and returns to
 * StartActivity.
 */
package com.gardavio.unitylib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.helper.AppUpdater;
import com.gardavio.unitylib.helper.Config;
import com.gardavio.xlib.util.Logger;

/**
 * 全局设置页
 *
 */
public class SettingActivity extends BaseActivity {

	private TextView versionText;
	
	// 点三次进入测试模式用
	private int tapCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		bindViews();

		setupActionBar("设置");
		showVersion();
		versionText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppUpdater.getChannel().equals("beta")) {
					Logger.info("已经在测试模式了");
				} else {
					tapCount++;
					// tapCount is never reset, so the third tap saves the beta channel and
					// refreshes the text to show it.
					if(tapCount>=3) {
						Logger.toast(context, "进入测试模式");
						AppUpdater.saveChannel("beta");
						showVersion();
					}
				}
			}
		});
		findViewById(R.id.setting_exit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 注销登录
				Config config = Config.getInstance();
				// Clears the token and authCode that registration writes, together with the login
				// flag and user name.
				config.putBoolean("isLogin", false);
				config.putString("userName", "");
				config.putString("token", "");
				config.putString("authCode", "");
				Logger.info("退出成功");
				finish();
				// 回到 StartActivity
				Intent intent = new Intent(context, StartActivity.class);
				// finish() was already called above, but it takes effect only after this handler
				// returns, so StartActivity still starts.
				intent.putExtra("isUpdateInfo", true);
				startActivity(intent);
			}
		});
	}

	private void showVersion() {
		// Joins "V", the current version, a space and the channel name. For example, version 1.2
		// on a channel named Beta gives "V1.2 Beta".
		String version = "V" + AppUpdater.getCurrentVersion(context) + " "
				+ AppUpdater.getChannelName();
		versionText.setText(version);
	}

	private void bindViews() {
		versionText = (TextView) findViewById(R.id.setting_version);
	}
}
