/*
 * Collects a phone number and a password and sends them to ApiService.login on a StringTask once
 * both are non-empty. The reply comes back to onTaskFinished. On success it stores the parsed
 * token pair and a logged-in flag in Config, then swaps this screen for StartActivity. On a parse
 * failure it shows the error through ResponseParser.showError and the screen stays open. The
 * action bar's right button opens registration.
 */
package com.gardavio.unitylib.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.net.ApiService;
import com.gardavio.unitylib.net.ResponseParser;
import com.gardavio.unitylib.helper.Config;
import com.gardavio.unitylib.model.KeyValue;
import com.gardavio.unitylib.task.StringTask;
import com.gardavio.xlib.util.Logger;
import com.gardavio.xlib.util.StringUtil;

/**
 * 登陆界面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, StringTask.TaskListener {

    private EditText phoneEdit, pwdEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setupActionBar(getString(R.string.login), false, getString(R.string.regist), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, RegistActivity.class));
            }
        });
        initViews();
    }

    private void initViews() {
        // 给忘记密码添加下划线
        TextView forgetPwd = (TextView) findViewById(R.id.login_forget_pwd);
        forgetPwd.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        findViewById(R.id.login_btn).setOnClickListener(this);
        findViewById(R.id.login_forget_pwd).setOnClickListener(this);
        phoneEdit = (EditText) findViewById(R.id.login_phone);
        pwdEdit = (EditText) findViewById(R.id.login_pwd);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_forget_pwd) {
            startActivity(new Intent(context, ForgetPwdActivity.class));
        } else if (v.getId() == R.id.login_btn) {
            // Both are final so the anonymous task below can capture them.
            final String phone = phoneEdit.getText().toString();
            final String pwd = pwdEdit.getText().toString();
            // The phone is checked before the password, so one tap shows at most one toast, and no
            // request goes out until both fields have text.
            if (StringUtil.isEmpty(phone)) {
                Logger.toast(context, "请输入手机号");
            } else if (StringUtil.isEmpty(pwd)) {
                Logger.toast(context, "请输入密码");
            } else {
                // The activity is the listener, so the reply lands in onTaskFinished; the ""
                // passed to execute is not read by runTask.
                new StringTask(this) {
                    @Override
                    protected String runTask(String... args) {
                        return ApiService.login(phone, pwd);
                    }
                }.execute("");
            }
        }
    }

    @Override
    public void onTaskFinished(String result) {
        try {
            // parseAuth throws ApiException on a reply it cannot accept; the pair's key is stored
            // as the token and its value as the auth code.
            KeyValue authPair = ResponseParser.parseAuth(result);
            Config config = Config.getInstance();
            config.putString("token", authPair.getKey());
            config.putString("authCode", authPair.getValue());
            config.putBoolean("isLogin", true);
            Logger.toast(context, "登录成功");
            // This screen is finished before StartActivity starts, so back does not return to
            // login; the extra passes isUpdateInfo=true.
            finish();
            Intent intent = new Intent(context, StartActivity.class);
            intent.putExtra("isUpdateInfo", true);
            startActivity(intent);
        } catch (ResponseParser.ApiException e) {
            ResponseParser.showError(context, e);
        }
    }
}
