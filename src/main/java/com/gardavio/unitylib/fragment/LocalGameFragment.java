/*
 * Shows game panoramas found on the device in a two-column grid. onCreateView starts a
 * MinecraftScanTask; when it reports a non-empty list, that list replaces the contents of
 * localPanos, which the adapter was built with, and the grid is refreshed. An empty result only
 * shows a toast. Tapping an item opens MainActivity and passes the project's id to
 * WepanoInterface.onPanoItemClick.
 */
package com.gardavio.unitylib.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.activity.MainActivity;
import com.gardavio.unitylib.adapter.FileListAdapter;
import com.gardavio.unitylib.helper.AppInstallChecker;
import com.gardavio.unitylib.model.ProjectInfo;
import com.gardavio.unitylib.task.MinecraftScanTask;
import com.gardavio.unitylib.unity.WepanoInterface;
import com.gardavio.xlib.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class LocalGameFragment extends Fragment {

    private FileListAdapter adapter;
    /**
     * Shared with the adapter and filled only from the scan callback.
     */
    private List<ProjectInfo> localPanos;
    private GridLayoutManager layoutManager;
    private int page = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_local, container, false);
        final Context context = getContext();
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.game_local_recycler);

        localPanos = new ArrayList<>();
        layoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);

        new MinecraftScanTask(context, new MinecraftScanTask.ListCallback() {
            @Override
            public void onListReady(List<ProjectInfo> info) {
                // An empty scan leaves any items already shown in place. A non-empty one clears
                // the list first, so a repeated callback does not duplicate entries.
                if (info.size() == 0) {
                    Logger.toast(context, "未能找到已拍摄的游戏全景……");
                } else {
                    localPanos.clear();
                    localPanos.addAll(info);
                    adapter.notifyDataSetChanged();
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        adapter = new FileListAdapter(context, localPanos, new FileListAdapter.FileClickListener() {
            @Override
            public void onItemClick(int position, ProjectInfo project) {
                // MainActivity is started before the click is reported, and only the id goes into
                // the one-element array, while the cloud grid sends the name and thumbnail joined
                // by "|".
                Intent intent = new Intent(context, MainActivity.class);
                startActivity(intent);
                WepanoInterface.onPanoItemClick(context, new String[]{project.getId()});
            }
        });

        recyclerView.setAdapter(adapter);

        // Three equal gaps around two 168dp columns. For example, on a 720-pixel screen where
        // dpToPx(168) is 336, the gap is (720 - 672) / 3 = 16.
        final int spacing = (AppInstallChecker.getScreenWidth(context) -
                AppInstallChecker.dpToPx(168.0F) * 2) / 3;

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Even positions get the full gap on their left and odd positions half, so in that
                // example the right column's left offset is 8.
                if (parent.getChildAdapterPosition(view) % 2 == 0) {
                    outRect.left = spacing;
                } else {
                    outRect.left = spacing / 2;
                }
            }
        });
        return view;
    }

    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        private int lastVisiblePosition;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition +1 == adapter.getItemCount()) {
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        }

    };
}
