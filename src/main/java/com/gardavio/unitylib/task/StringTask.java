package com.gardavio.unitylib.task;

import android.os.AsyncTask;

/**
 * Runs runTask on a worker thread and hands its text to the listener on the main thread.
 */
public abstract class StringTask extends AsyncTask<String, Integer, String> {

    public interface TaskListener {
        void onTaskFinished(String result);
    }

    private final TaskListener listener;

    public StringTask(TaskListener listener) {
        this.listener = listener;
    }

    protected abstract String runTask(String... params);

    @Override
    protected String doInBackground(String... params) {
        return runTask(params);
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onTaskFinished(result);
    }
}
