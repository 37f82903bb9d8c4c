/*
 * Registration step one: validates a phone and password, then calls ApiService.changeToken in a
 * StringTask whose listener is this activity. On a parsed auth result it stores token and authCode
 * in Config. It then opens VerifyActivity in register mode with the same phone and password and
 * closes itself.
 */
package com.gardavio.unitylib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.helper.Config;
import com.gardavio.unitylib.model.KeyValue;
import com.gardavio.unitylib.net.ApiService;
import com.gardavio.unitylib.net.ResponseParser;
import com.gardavio.unitylib.task.StringTask;
import com.gardavio.xlib.util.Logger;
import com.gardavio.xlib.util.StringUtil;

/**
 * 注册页 For step 1 ；另参见 {@link VerifyActivity}
 *
 */
public class RegistActivity extends BaseActivity implements StringTask.TaskListener{

	private CheckBox agreeBox;
	private EditText phoneInput, pwdInput;
	
	/**
	 * Captured at submit time so onTaskFinished forwards exactly the values that were sent, even
	 * if the inputs are edited afterwards.
	 */
	private String phone, password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		this.setupActionBar(getString(R.string.regist), false);

		bindViews();
	}

	// 绑定视图
	private void bindViews() {
		agreeBox = (CheckBox) findViewById(R.id.regist_agree);
		phoneInput = (EditText) findViewById(R.id.regist_phone);
		pwdInput = (EditText) findViewById(R.id.regist_pwd);
		findViewById(R.id.regist_submit).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 注册
						if (!agreeBox.isChecked()) {
							Logger.toast(context, getString(R.string.should_agree_text));
						} else {
							phone = phoneInput.getText().toString();
							password = pwdInput.getText().toString();

							// Only the length is checked, so any 11-character text passes. The
							// password must then be 6 to 20 characters inclusive: "abc12" is
							// rejected and "abc123" is accepted.
							if(phone.length()!=11) { // 手机号检验
								Logger.toast(context, "手机号格式不正确");
							} else if (StringUtil.isEmpty(password) || password.length() < 6 || password.length() > 20) {
								Logger.toast(context, "密码长度请在 6 到 20 位之间");
							} else {
								new StringTask(RegistActivity.this) {
									@Override
									protected String runTask(String... params) {
										return ApiService.changeToken(phone, password);
									}
								}.execute();
							} 
						}
					}
				});
	}

	@Override
	public void onTaskFinished(String result) {
		// A failed parse shows the error and returns early, so nothing is stored and the verify
		// screen is not opened.
		try {
			KeyValue authVal = ResponseParser.parseAuth(result);
			Config config = Config.getInstance();
			config.putString("token", authVal.getKey());
			config.putString("authCode", authVal.getValue());
		} catch (ResponseParser.ApiException e) {
			ResponseParser.showError(context, e);
			return;
		}
		Intent intent = new Intent(context, VerifyActivity.class);
		intent.putExtra("type", VerifyActivity.RegistType);
		intent.putExtra("phone", phone);
		intent.putExtra("pwd", password);
		startActivity(intent);
		finish();
	}
}
