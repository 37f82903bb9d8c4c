package com.gardavio.unitylib.task;

import android.content.Context;
import android.os.AsyncTask;

import com.gardavio.unitylib.helper.FileUtils;
import com.gardavio.unitylib.model.ProjectInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the game cube panoramas in wepano/games/minecraft, newest first: each <prefix>_f.png whose
 * five other faces (_b, _l, _r, _u, _d .png) are there too, as the game script, the import intent
 * (StartActivity) and the QR download (ZXingActivity) name them. Each becomes a ProjectInfo with
 * the prefix as name and the front face as id and thumbnail.
 */
public class MinecraftScanTask extends AsyncTask<Void, Void, List<ProjectInfo>> {

    public interface ListCallback {
        void onListReady(List<ProjectInfo> info);
    }

    private static final String[] FACES = {"_b.png", "_l.png", "_r.png", "_u.png", "_d.png"};

    private final ListCallback callback;

    public MinecraftScanTask(Context context, ListCallback callback) {
        this.callback = callback;
    }

    @Override
    protected List<ProjectInfo> doInBackground(Void... params) {
        List<ProjectInfo> panos = new ArrayList<>();
        File dir = new File(FileUtils.getSubDirectory("games"), "minecraft");
        File[] files = dir.listFiles();
        if (files == null) {
            return panos;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File front : files) {
            String name = front.getName();
            if (!name.endsWith("_f.png")) {
                continue;
            }
            String prefix = name.substring(0, name.length() - "_f.png".length());
            boolean complete = true;
            for (String face : FACES) {
                complete &= new File(dir, prefix + face).isFile();
            }
            if (complete) {
                ProjectInfo info = new ProjectInfo();
                info.setName(prefix);
                info.setId(front.getPath());
                info.setThumbnail(front.getPath());
                panos.add(info);
            }
        }
        return panos;
    }

    @Override
    protected void onPostExecute(List<ProjectInfo> panos) {
        callback.onListReady(panos);
    }
}
