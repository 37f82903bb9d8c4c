/*
 * Queries on the AsyncTask worker thread into two parallel lists, where index i of the Uri list
 * belongs to the id at index i, then hands both to the listener on the main thread. The task's own
 * cancelled flag, not AsyncTask.cancel, stops the loop and the delivery. setListener must be
 * called before the task finishes.
 */
package com.gardavio.unitylib.task;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.util.ArrayList;

/**
 * Lists the images of the MediaStore, newest first, as content Uris and their ids. Once
 * cancelled it stops and reports nothing.
 */
public class MediaQueryTask extends AsyncTask<Void, Void, Void> {

    public interface UriListCallback {
        void onQueryDone(ArrayList<Uri> uriList, ArrayList<Long> originIds);
    }

    private final Context context;
    private UriListCallback listener;
    /**
     * Volatile because setCancelled runs on another thread than the loop that reads it.
     */
    private volatile boolean cancelled = false;
    private final ArrayList<Uri> uris = new ArrayList<>();
    private final ArrayList<Long> ids = new ArrayList<>();

    public MediaQueryTask(Context context) {
        this.context = context;
    }

    public void setListener(UriListCallback listener) {
        this.listener = listener;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Only _ID is asked for, so column 0 below is the id.
        Cursor cursor = context.getContentResolver().query(images, new String[]{MediaStore.Images.Media._ID},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // With no cursor the lists stay empty, and unless cancelled the listener still gets two
        // empty lists.
        if (cursor == null) {
            return null;
        }
        while (!cancelled && cursor.moveToNext()) {
            long id = cursor.getLong(0);
            ids.add(id);
            uris.add(ContentUris.withAppendedId(images, id));
        }
        cursor.close();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // A cancel that comes after the loop ended still suppresses delivery.
        if (!cancelled) {
            listener.onQueryDone(uris, ids);
        }
    }
}
