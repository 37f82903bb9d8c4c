/*
 * Shows the messages CacheStore holds in a vertical list, read once when the screen opens; if
 * there are none it shows only a toast.
 */
package com.gardavio.unitylib.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.adapter.MessageAdapter;
import com.gardavio.unitylib.model.PushMessage;
import com.gardavio.unitylib.db.CacheStore;
import com.gardavio.xlib.util.Logger;

import java.util.List;

public class MessageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        setupActionBar("消息中心");

        List<PushMessage> messageList = CacheStore.loadItems();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.message_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

        // The adapter is built before the check below, so it gets whatever loadItems returns, null
        // included.
        MessageAdapter adapter = new MessageAdapter(context, messageList);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        if (messageList == null || messageList.size() == 0) {
            Logger.toast(context, "您还没有消息");
        } else {
            // A refresh is only done when there are messages to show.
            adapter.notifyDataSetChanged();
        }
    }
}
