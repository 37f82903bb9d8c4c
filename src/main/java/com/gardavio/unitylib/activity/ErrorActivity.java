/*
 * Crash screen launched through CustomActivityOnCrash: it reads the crash config and full error
 * details from the intent, logs them and sends them as feedback right away. The restart button
 * restarts the app with that config, tapping the image shows the report with a copy-to-clipboard
 * choice, and another button opens FeedbackActivity.
 */
package com.gardavio.unitylib.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.feedback.Comment;
import com.avos.avoscloud.feedback.FeedbackThread;
import com.gardavio.unitylib.FeedbackHelper;
import com.gardavio.unitylib.R;
import com.gardavio.unitylib.helper.Config;
import com.gardavio.xlib.util.Logger;
import com.gardavio.xlib.util.StringUtil;

import java.util.List;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.ereza.customactivityoncrash.config.CaocConfig;

public class ErrorActivity extends BaseActivity implements View.OnClickListener {

    private Intent intent;
    private CaocConfig config;
    /**
     * Full crash text from the intent; when empty, no feedback is sent.
     */
    private String errorReport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        intent = getIntent();
        config = CustomActivityOnCrash.getConfigFromIntent(intent);
        findViewById(R.id.error_restart).setOnClickListener(this);
        findViewById(R.id.error_img).setOnClickListener(this);
        findViewById(R.id.error_open_feedback).setOnClickListener(this);
        errorReport = CustomActivityOnCrash.getAllErrorDetailsFromIntent(this, intent);

        Logger.error("错误信息：" + errorReport);
        // The report length goes in front and newlines become "||", so "a\nb" is sent as length 3
        // with body "a||b".
        if (!StringUtil.isEmpty(errorReport))
            sendFeedback("自动发送错误信息，本次长度：" + errorReport.length() + "。"
                    + errorReport.replace("\n", "||"));

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.error_restart) {
            CustomActivityOnCrash.restartApplication(this, config);
        } else if (v.getId() == R.id.error_img) {

            Logger.showDialog(this, getString(R.string.error_tip),
                    errorReport, getString(R.string.copy_to_jianqieban), getString(R.string.cancel),
                    new Logger.DialogListener() {
                        @Override
                        public void onPositiveButtonClick(DialogInterface dialog, int which) {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            // Copies the whole report as plain text labelled "text".
                            clipboard.setPrimaryClip(ClipData.newPlainText("text", errorReport));
                        }

                        @Override
                        public void onNegativeButtonClick(DialogInterface dialog, int which) {

                        }

                        @Override
                        public void onNeutralButtonClick(DialogInterface dialog, int which) {

                        }
                    });
        } else if (v.getId() == R.id.error_open_feedback) {
            startActivity(new Intent(this, FeedbackActivity.class));
        }
    }


    /**
     * Builds a Comment from msg on the thread from FeedbackHelper together with the stored
     * userName from Config; the callback only logs.
     */
    private void sendFeedback(String msg) {
        FeedbackThread thread = new FeedbackHelper(context).getFeedback();
        thread.a(Config.getInstance().getString("userName"));
        Comment feedback = new Comment(msg);
        thread.a(feedback);
        thread.a(new FeedbackThread.SyncCallback() {
            public void a(List<Comment> dataList, AVException e) {
                Logger.debug("反馈 log 发送。");
            }

            public void b(List<Comment> feedbackArray, AVException e) {
            }
        });
    }

}
