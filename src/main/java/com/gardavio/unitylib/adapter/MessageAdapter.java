/*
 * Binds PushMessage entries into item_message rows. The stored date text is turned into a local
 * time stamp in the yyyy-MM-dd HH:mm pattern.
 */
package com.gardavio.unitylib.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.model.PushMessage;

import java.util.List;

/**
 * List of stored push messages: title, content and the time it came (PushMessage keeps it in
 * milliseconds). A null list shows nothing.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.Holder> {

    private final Context context;
    /**
     * May be null; getItemCount then reports 0, so no bind ever reads it.
     */
    private final List<PushMessage> messages;

    public MessageAdapter(Context context, List<PushMessage> messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_message, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        PushMessage message = messages.get(position);
        holder.title.setText(message.getTitle());
        holder.content.setText(message.getContent());
        // getDate holds milliseconds as text. "0" shows as the epoch in the device's time zone,
        // and a non-numeric value throws NumberFormatException during binding.
        holder.date.setText(DateFormat.format("yyyy-MM-dd HH:mm", Long.parseLong(message.getDate())));
    }

    @Override
    public int getItemCount() {
        // The null check is what lets a missing message list show as an empty screen.
        return messages == null ? 0 : messages.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView content;
        final TextView date;

        Holder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.message_item_title);
            content = (TextView) view.findViewById(R.id.message_item_content);
            date = (TextView) view.findViewById(R.id.message_item_date);
        }
    }
}
