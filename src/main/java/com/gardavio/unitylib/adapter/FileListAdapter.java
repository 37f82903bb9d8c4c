/*
 * Binds a list of ProjectInfo to RecyclerView rows inflated from item_file. Each bind picks which
 * fields to show by the project's type. It then attaches a click listener that reports the bound
 * position and project.
 */
package com.gardavio.unitylib.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.cache.ImageLoader;
import com.gardavio.unitylib.model.ProjectInfo;

import java.util.List;

/**
 * Grid of projects: each item shows its picture and title, and a tap goes to the listener. Cloud
 * projects (type 1, see ResponseParser.parseArticles) carry their title in thumbnail and their
 * picture's url in createTime; the game panoramas of MinecraftScanTask their name and picture path.
 */
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.Holder> {

    /**
     * Receives the position as it was when the row was bound, together with that row's project.
     */
    public interface FileClickListener {
        void onItemClick(int position, ProjectInfo project);
    }

    private final Context context;
    private final List<ProjectInfo> projects;
    private final FileClickListener listener;

    /**
     * The list is kept by reference, so changes the caller makes appear only after the adapter is
     * notified.
     */
    public FileListAdapter(Context context, List<ProjectInfo> projects, FileClickListener listener) {
        this.context = context;
        this.projects = projects;
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_file, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        final ProjectInfo project = projects.get(position);
        // Any type other than 1 takes the local branch: name becomes the title and thumbnail the
        // image path.
        boolean cloud = project.getType() == 1;
        holder.title.setText(cloud ? project.getThumbnail() : project.getName());
        ImageLoader.loadImage(holder.image, cloud ? project.getCreateTime() : project.getThumbnail());
        // A fresh listener per bind captures this bind's position and project. Rows that move must
        // therefore be rebound before clicks report their new index.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(position, project);
            }
        });
    }

    @Override
    public int getItemCount() {
        return projects.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;

        Holder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.file_item_image);
            title = (TextView) view.findViewById(R.id.file_item_title);
        }
    }
}
