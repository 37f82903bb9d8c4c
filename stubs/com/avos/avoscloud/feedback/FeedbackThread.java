package com.avos.avoscloud.feedback;

import android.util.Log;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.y;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the LeanCloud feedback thread (shortened elsewhere to c): the thread is kept on
 * this device in feedback_thread.json in the app's files, in place of a server. A sync writes the
 * comments added since the last sync and reads the whole thread back, with any replies it holds.
 */
public class FeedbackThread {
    /** Told the result of a sync (shortened elsewhere to c.a_2). */
    public interface SyncCallback {
        /** The comments this sync sent. */
        void a(List<Comment> sent, AVException e);

        /** The whole thread after the sync. */
        void b(List<Comment> thread, AVException e);
    }

    private static FeedbackThread instance;
    private final File store;
    private final List<Comment> comments = new ArrayList<>();
    private final List<Comment> unsent = new ArrayList<>();
    private String contact;

    private FeedbackThread(File store) {
        this.store = store;
        try {
            comments.addAll(read());
        } catch (IOException | JSONException e) {
            Log.e("FeedbackThread", "cannot read " + store, e);
        }
    }

    /** This app's thread. Needs y.a(context, ...) first. */
    public static synchronized FeedbackThread a() {
        if (instance == null) {
            instance = new FeedbackThread(new File(y.a.getFilesDir(), "feedback_thread.json"));
        }
        return instance;
    }

    /** Sets the user's contact, sent with the thread. */
    public void a(String contact) {
        this.contact = contact;
    }

    /** Adds a comment, sent at the next sync. */
    public void a(Comment comment) {
        comments.add(comment);
        unsent.add(comment);
    }

    /** The comments of the thread as of the last sync, with those added since. */
    public List<Comment> b() {
        return comments;
    }

    /** Sends the new comments and fetches the thread. */
    public void a(SyncCallback callback) {
        List<Comment> sent = new ArrayList<>(unsent);
        try {
            List<Comment> thread = read();
            thread.addAll(sent);
            write(thread);
            unsent.clear();
            comments.clear();
            comments.addAll(thread);
            callback.a(sent, null);
            callback.b(comments, null);
        } catch (IOException | JSONException e) {
            AVException error = new AVException("feedback thread not saved", e);
            callback.a(sent, error);
            callback.b(comments, error);
        }
    }

    private List<Comment> read() throws IOException, JSONException {
        List<Comment> thread = new ArrayList<>();
        if (store.exists()) {
            byte[] bytes = new byte[(int) store.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(store))) {
                in.readFully(bytes);
            }
            JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
            if (contact == null) {
                contact = json.optString("contact", null);
            }
            JSONArray items = json.getJSONArray("comments");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                thread.add(new Comment(item.getString("content"), item.getString("type")));
            }
        }
        return thread;
    }

    private void write(List<Comment> thread) throws IOException, JSONException {
        JSONArray items = new JSONArray();
        for (Comment comment : thread) {
            items.put(new JSONObject().put("content", comment.content).put("type", comment.type));
        }
        JSONObject json = new JSONObject().put("contact", contact).put("comments", items);
        try (FileOutputStream out = new FileOutputStream(store)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}
