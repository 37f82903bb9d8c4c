package com.gardavio.unitylib.helper;

import android.os.AsyncTask;

/**
 * Fetches a url's text off the main thread and hands it back on the main thread.
 */
public class BackgroundLoader {

    public interface ResultCallback {
        /**
         * @param result the body, or null when the fetch failed
         */
        void onLoaded(String result);
    }

    public static void loadStringAsync(final String url, final ResultCallback callback) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return HttpUtil.get(url);
            }

            @Override
            protected void onPostExecute(String result) {
                callback.onLoaded(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
