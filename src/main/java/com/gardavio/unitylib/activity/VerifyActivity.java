/*
 * Runs the second step of phone sign-up or password reset. It shows the number the code was sent
 * to, lets the user ask for a new code after a 60-second wait, and submits the entered code. The
 * type, phone and pwd extras from the caller decide which ApiService calls each button makes. A
 * background thread and the handler share the countdown field: the thread posts a tick each
 * second, and the handler decrements it and redraws it on the main thread. A successful submit
 * stores the returned token pair in Config and opens the signed-in screens.
 */
package com.gardavio.unitylib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.net.ApiService;
import com.gardavio.unitylib.net.ResponseParser;
import com.gardavio.unitylib.helper.Config;
import com.gardavio.unitylib.model.KeyValue;
import com.gardavio.unitylib.task.StringTask;
import com.gardavio.xlib.util.ActivityHelper;
import com.gardavio.xlib.util.Logger;

public class VerifyActivity extends BaseActivity {

    public static final int RegistType = 0;
    public static final int ForgetPwdType = 1;

    /**
     * phone and pwd come from the launching intent; pwd is used only to re-request a sign-up code,
     * while the reset password is read from pwdInput at submit time.
     */
    private String phone, pwd;
    private EditText pwdInput;
    private TextView timeView;
    /**
     * Seconds left before a new code may be requested; startCountdown and the handler write it on
     * the main thread, and the countdown thread's loop reads it.
     */
    private int countdown;
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // A missing extra defaults to sign-up; a value other than the two constants matches
        // neither branch below, so no action bar title is set and the password field keeps its
        // layout visibility.
        type = intent.getIntExtra("type", RegistType);
        phone = intent.getStringExtra("phone");
        pwd = intent.getStringExtra("pwd");
        initViews();
        if (type == RegistType) {
            setupActionBar(getString(R.string.regist));
            pwdInput.setVisibility(View.GONE);
        } else if (type == ForgetPwdType) {
            setupActionBar(getString(R.string.forget_pwd));
            pwdInput.setVisibility(View.VISIBLE);
        }
        // Resending is disabled from the moment the screen opens until this first countdown ends.
        startCountdown();
    }

    private void initViews() {
        TextView tipView = (TextView) findViewById(R.id.verify_tip);
        final EditText codeInput = (EditText) findViewById(R.id.verify_code);
        pwdInput = (EditText) findViewById(R.id.verify_pwd);
        Button submit = (Button) findViewById(R.id.verify_submit);
        timeView = (TextView) findViewById(R.id.verify_time);

        String tip = getString(R.string.send_text);
        // The send_text string holds the literal 123456 as a placeholder, which is replaced with
        // the phone number in a coloured font tag; newlines become <br> because Html.fromHtml
        // treats plain newlines as whitespace.
        tip = tip.replace("123456", "<font color='#FFD200'>" + phone + "</font>").replace("\n", "<br>");

        // 设置验证码发送的电话号码
        tipView.setText(Html.fromHtml(tip));

        // 设置验证倒计时（重新发送）点击事件
        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 发起注册获取验证码：请求更新手机验证码
                // 发起忘记密码获取验证码：请求重置密码
                if (type == RegistType) {
                    // Both resend requests restart the countdown whatever the server returns,
                    // since the listener ignores result.
                    new StringTask(new StringTask.TaskListener() {
                            @Override
                            public void onTaskFinished(String result) {
                                // 开始验证码发送倒计时
                                startCountdown();
                            }
                        }){
                            @Override
                            protected String runTask(String... params) {
                                // Sign-up resend uses the phone and password passed in the intent,
                                // not anything typed on this screen.
                                return ApiService.changeToken(phone, pwd);
                            }
                        }.execute();
                } else {
                    new StringTask(new StringTask.TaskListener() {
                            @Override
                            public void onTaskFinished(String result) {
                                // 开始验证码发送倒计时
                                startCountdown();
                            }
                        }) {
                            @Override
                            protected String runTask(String... params) {
                                return ApiService.findPassword(phone);
                            }
                        }.execute();
                }
            }
        });

        // 设置提交验证信息点击事件
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String code = codeInput.getText().toString();
                // This local pwd shadows the field and is sent only by the reset branch, so in
                // sign-up mode the hidden field's content is ignored.
                final String pwd = pwdInput.getText().toString();
                // 发起手机验证或者修改密码请求
                new StringTask(new StringTask.TaskListener() {
                    @Override
                    public void onTaskFinished(String result) {
                        // 验证手机或重置密码成功后取得并保存token
                        try {
                            // parseAuth yields the token as key and the auth code as value; if it
                            // throws ApiException, the error is shown and the user stays here to
                            // try again.
                            KeyValue authPair = ResponseParser.parseAuth(result);
                            Logger.toast(context, "注册成功");
                            // 保存取得的token和authCode
                            Config config = Config.getInstance();
                            config.putString("token", authPair.getKey());
                            config.putString("authCode", authPair.getValue());
                            config.putBoolean("isLogin", true);
                            // finish runs before the two starts so this screen leaves the back
                            // stack; StartActivity is launched before MineActivity.
                            finish();
                            // The launcher fetches the signed-in account's name, as after a login.
                            startActivity(new Intent(context, StartActivity.class).putExtra("isUpdateInfo", true));
                            // 激活我的界面
                            ActivityHelper.startActivity(context, MineActivity.class);
                        } catch (ResponseParser.ApiException e) {
                            ResponseParser.showError(context, e);
                        }
                    }
                }) {
                    @Override
                    protected String runTask(String... params) {
                        // type is checked when the request runs; sign-up verifies the code, and
                        // any other type resets the password to the typed one.
                        if (type == RegistType)
                            return ApiService.verifyToken(phone, code);
                        else
                            return ApiService.resetPassword(phone, code, pwd);
                    }
                }.execute();
            }
        });
    }

    // 验证码发送倒计时
    private void startCountdown() {
        // Each call resets to 60 and starts a new thread; the first tick is sent at once, so the
        // view shows 59 immediately and reaches 0 about 59 seconds later.
        countdown = 60;
        timeView.setClickable(false);
        // 开启倒计时线程，每秒更新计时器
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends only after the handler has brought countdown to 0; this thread
                // never changes the value itself.
                while (countdown > 0) {
                    try {
                        Message message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * The handler is created during construction on the main thread, so handleMessage runs there
     * and can touch timeView.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    countdown --;
                    // At 0 the resend label is shown and clicks are enabled again, and the
                    // thread's loop can exit.
                    if (countdown == 0) {
                        timeView.setText("重新发送");
                        timeView.setClickable(true);
                    } else {
                        timeView.setText(countdown + getString(R.string.min));
                    }
                    break;
                }
            }
        }
    };
}
