/*
 * Builds a screen with a list backed by an ArrayAdapter of strings, plus an input box and a send
 * button. The FeedbackThread is taken from FeedbackHelper once, in onCreate. The same syncCallback
 * object is passed to thread.a at startup and again after every send. Its b override rebuilds the
 * list from the comments it receives, and its a override only reports a failure.
 */
package com.gardavio.unitylib.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.feedback.Comment;
import com.avos.avoscloud.feedback.FeedbackThread;
import com.gardavio.unitylib.FeedbackHelper;
import com.gardavio.unitylib.R;
import com.gardavio.xlib.util.Logger;
import com.gardavio.xlib.util.StringUtil;

import java.util.List;

/**
 * 意见反馈: the comments of the feedback thread, and a box that sends a new one.
 */
public class FeedbackActivity extends BaseActivity {

    private FeedbackThread thread;
    private ArrayAdapter<String> comments;
    private EditText input;

    /**
     * One callback instance is reused for every thread.a call, so list updates always land in the
     * same comments adapter.
     */
    private final FeedbackThread.SyncCallback syncCallback = new FeedbackThread.SyncCallback() {
        @Override
        public void a(List<Comment> sent, AVException e) {
            if (e != null) {
                Logger.toast(context, "反馈发送失败");
            }
        }

        @Override
        public void b(List<Comment> list, AVException e) {
            // Cleared first so each call replaces the shown list instead of adding to it; an empty
            // list leaves the screen empty.
            comments.clear();
            for (Comment comment : list) {
                comments.add(comment.b());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setupActionBar("意见反馈");

        thread = new FeedbackHelper(context).getFeedback();
        comments = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.feedback_list)).setAdapter(comments);
        input = (EditText) findViewById(R.id.feedback_input);
        findViewById(R.id.feedback_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString();
                // Empty text only shows a toast, and nothing is passed to the thread.
                if (StringUtil.isEmpty(text)) {
                    Logger.toast(context, "请输入反馈内容");
                } else {
                    // The comment is handed to thread.a before the box is cleared, and then
                    // syncCallback is passed again, the same as at startup.
                    thread.a(new Comment(text));
                    input.setText("");
                    thread.a(syncCallback);
                }
            }
        });
        // Placed last in onCreate, after comments has been created, because the b override writes
        // into that adapter.
        thread.a(syncCallback);
    }
}
