/*
 * Collects a phone number and runs ApiService.findPassword on it in a StringTask. When the
 * response parses without error, the number goes to VerifyActivity with the forget-password type
 * and this screen closes. The phone field is set on each tap and read again in onTaskFinished, so
 * the number passed on is the one from the last submit.
 */
package com.gardavio.unitylib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.net.ApiService;
import com.gardavio.unitylib.net.ResponseParser;
import com.gardavio.unitylib.task.StringTask;
import com.gardavio.xlib.util.Logger;

/**
 * 忘记密码 step 1: asks for the phone and has a code sent to it; VerifyActivity (type 1) then
 * takes the code and the new password.
 */
public class ForgetPwdActivity extends BaseActivity implements StringTask.TaskListener {

    private EditText phoneInput;
    /**
     * Written in onClick before the task starts, then read both by runTask and by onTaskFinished.
     */
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);
        setupActionBar(getString(R.string.forget_pwd));

        phoneInput = (EditText) findViewById(R.id.forget_phone);
        findViewById(R.id.forget_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phone = phoneInput.getText().toString();
                // Only the length is checked: exactly 11 characters go on, while 10 or 12 show a
                // toast and send nothing.
                if (phone.length() != 11) {
                    Logger.toast(context, "手机号格式不正确");
                } else {
                    // The activity itself is passed as the StringTask's listener; onTaskFinished
                    // below is its TaskListener method.
                    new StringTask(ForgetPwdActivity.this) {
                        @Override
                        protected String runTask(String... params) {
                            return ApiService.findPassword(phone);
                        }
                    }.execute();
                }
            }
        });
    }

    @Override
    public void onTaskFinished(String result) {
        // The parsed count is not used. The call matters only for the ApiException it throws on a
        // failed response, which shows the error and keeps this screen open.
        try {
            // Data: the number of codes sent.
            ResponseParser.parseCount(result);
        } catch (ResponseParser.ApiException e) {
            ResponseParser.showError(context, e);
            return;
        }
        // Type and phone extras carry the flow and the number to VerifyActivity, and finish()
        // drops this step from the back stack.
        Intent intent = new Intent(context, VerifyActivity.class);
        intent.putExtra("type", VerifyActivity.ForgetPwdType);
        intent.putExtra("phone", phone);
        startActivity(intent);
        finish();
    }
}
