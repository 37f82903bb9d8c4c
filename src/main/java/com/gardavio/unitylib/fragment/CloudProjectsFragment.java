/*
 * Shows the user's cloud projects in a two-column grid and loads them page by page from
 * ApiService.getContents. onCreateView fetches page 0, and each later page is requested when
 * scrolling stops on the last item. Every response comes back through onTaskFinished, which
 * appends the items to the list the adapter shares. The loading flag keeps a second load-more from
 * starting while one is pending, and a failed page is retried by stepping page back. A project
 * reported by result code 10086 is removed from the list in onActivityResult.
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
import com.gardavio.unitylib.activity.AlbumActivity;
import com.gardavio.unitylib.activity.MainActivity;
import com.gardavio.unitylib.activity.ProjectActivity;
import com.gardavio.unitylib.adapter.FileListAdapter;
import com.gardavio.unitylib.net.ApiService;
import com.gardavio.unitylib.net.ResponseParser;
import com.gardavio.unitylib.helper.AppInstallChecker;
import com.gardavio.unitylib.model.ProjectInfo;
import com.gardavio.unitylib.task.StringTask;
import com.gardavio.unitylib.unity.WepanoInterface;
import com.gardavio.xlib.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class CloudProjectsFragment extends Fragment implements StringTask.TaskListener {

    /**
     * This is the same list object the adapter was built with, so changing it here and calling
     * notifyDataSetChanged updates the grid.
     */
    private List<ProjectInfo> projects;
    private GridLayoutManager layoutManager;
    private FileListAdapter adapter;
    /**
     * Holds the last page number requested; it is incremented in the load-more runTask and
     * decremented in onTaskFinished after a failed page.
     */
    private int page = 0;
    /**
     * True from the moment a load-more starts until onTaskFinished runs; the first request in
     * onCreateView does not set it.
     */
    private boolean loading;
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cloud_projects, container, false);
        context = getContext();
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.manage_recycler);

        projects = new ArrayList<>();
        layoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new FileListAdapter(context, projects, new FileListAdapter.FileClickListener() {
            @Override
            public void onItemClick(int position, ProjectInfo project) {
                // For an AlbumActivity with from == FromChoose, MainActivity opens and the name and
                // thumbnail are passed joined by "|". Otherwise ProjectActivity opens with request
                // code 111.
                if (getActivity() instanceof AlbumActivity &&
                        (((AlbumActivity) getActivity()).from == AlbumActivity.FromChoose)) {
                    Intent intent = new Intent(context, MainActivity.class);
                    startActivity(intent);
                    WepanoInterface.onPanoItemClick(context, new String[]{project.getName() + "|" + project.getThumbnail()});
                } else {
                    Intent intent = new Intent(context, ProjectActivity.class);
                    intent.putExtra("project", project);
                    startActivityForResult(intent, 111);
                }
            }
        });

        recyclerView.setAdapter(adapter);

        // scrollListener is a field initialized with the instance, so it already exists when
        // onCreateView runs.
        recyclerView.setOnScrollListener(scrollListener);

        // Splits the width left over after two 168dp columns into three equal gaps. For example,
        // on a 1080-pixel screen where dpToPx(168) is 504, the gap is (1080 - 1008) / 3 = 24.
        final int spacing = (AppInstallChecker.getScreenWidth(context) -
                AppInstallChecker.dpToPx(168.0F) * 2) / 3;

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Even adapter positions, the left column, get a full gap on their left; odd
                // positions, the right column, get half of it, 12 in that example.
                if (parent.getChildAdapterPosition(view) % 2 == 0) {
                    outRect.left = spacing;
                } else {
                    outRect.left = spacing / 2;
                }
            }
        });

        // Resetting page here means a recreated view starts again from page 0 with a fresh
        // projects list.
        page = 0;
        new StringTask(this) {

            @Override
            protected String runTask(String... params) {
                return ApiService.getContents(page);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return view;
    }

    @Override
    public void onTaskFinished(String result) {
        loading = false;
        // If the first request fails, page goes from 0 to -1, and the next load-more increments it
        // back to 0.
        try {
            List<ProjectInfo> items = ResponseParser.parseArticles(result);
            // An empty page shows one toast when nothing has loaded yet and a different one when
            // earlier pages exist; page is not changed in either case.
            if (items.size() == 0) {
                if (projects.size() == 0) {
                    Logger.toast(context, "您还没有项目");
                } else {
                    Logger.toast(context, "没有更多项目了");
                }
            } else {
                projects.addAll(items);
                adapter.notifyDataSetChanged();
            }
        } catch (ResponseParser.ApiException e) {
            // The failed page is asked for again at the next load-more.
            page--;
            ResponseParser.showError(context, e);
        }
    }

    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        private int lastVisiblePosition;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // State 0 is RecyclerView's idle state. The next page is requested only when scrolling
            // stops with lastVisiblePosition + 1 equal to adapter.getItemCount(), and no request
            // is running.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition +1 == adapter.getItemCount() && !loading) {
                // Set before the task starts. With 10 items, stopping with position 9 visible
                // passes the check because 9 + 1 == 10.
                loading = true;
                new StringTask(CloudProjectsFragment.this) {

                    @Override
                    protected String runTask(String... params) {
                        // page is incremented on the background thread before the request, so each
                        // request asks for the page after the last one requested, or the failed one
                        // again.
                        page ++;
                        return ApiService.getContents(page);
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Refreshed on every scroll so the idle check sees the current last visible position.
            lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 10086 is handled, and the request code is not checked. Only the first
        // project whose name equals the returned "id" extra is removed, and the grid is refreshed
        // even when no project matches.
        if (resultCode == 10086) {
            String id = data.getStringExtra("id");
            for (int i=0; i < projects.size(); i++) {
                if (projects.get(i).getName().equals(id)) {
                    projects.remove(i);
                    break;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }
}
