/*
 * Lists the user's projects in a two-column grid. Page 0 loads at start, and the next page loads
 * whenever scrolling stops on the last item. Each reply reaches onTaskFinished, which appends the
 * parsed projects and refreshes the adapter, or shows a toast when the page is empty. The scroll
 * listener and onTaskFinished share the page counter and the loading flag, and loading holds back
 * a new request until the current one returns. Tapping a project opens ProjectActivity for a
 * result, and result code 10086 removes the project whose name matches the returned id.
 */
package com.gardavio.unitylib.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.adapter.FileListAdapter;
import com.gardavio.unitylib.net.ApiService;
import com.gardavio.unitylib.net.ResponseParser;
import com.gardavio.unitylib.helper.AppInstallChecker;
import com.gardavio.unitylib.model.ProjectInfo;
import com.gardavio.unitylib.task.StringTask;
import com.gardavio.xlib.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 项目管理界面
 */
public class ManageActivity extends BaseActivity implements StringTask.TaskListener {

    /**
     * The same list object is handed to FileListAdapter, so changes made here show up after
     * notifyDataSetChanged.
     */
    private List<ProjectInfo> projectList;
    private FileListAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * This is the page index of the last request. It starts at 0 for the first load, and each
     * load-more increments it before fetching; a failed request steps it back.
     */
    private int page = 0;
    /**
     * True from the start of a load-more until its reply is handled; the first load does not set
     * it.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage);
        setupActionBar("我的作品");

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.manage_recycler);
        projectList = new ArrayList<>();

        layoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FileListAdapter(context, projectList, new FileListAdapter.FileClickListener() {
            @Override
            public void onItemClick(int position, ProjectInfo project) {
                Intent intent = new Intent(context, ProjectActivity.class);
                intent.putExtra("project", project);
                startActivityForResult(intent, 111);
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setOnScrollListener(scrollListener);
        // Splits the width left over after two 168dp columns into three gaps. For example, on a
        // 1080px screen at density 3, 168dp is 504px, so (1080 - 1008) / 3 = 24px.
        final int spacing = (AppInstallChecker.getScreenWidth(context) - AppInstallChecker.dpToPx(168.0F) * 2) / 3;
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Even positions (left column) get a full gap on their left and odd positions get
                // half a gap, so with the example above position 0 gets 24px and position 1 gets
                // 12px.
                if (parent.getChildAdapterPosition(view) % 2 == 0) {
                    outRect.left = spacing;
                } else {
                    outRect.left = spacing / 2;
                }
            }
        });
        // The first load runs on the thread pool executor instead of AsyncTask's default serial
        // executor.
        new StringTask(this) {
            @Override
            protected String runTask(String... args) {
                return ApiService.getContents(page);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    @Override
    public void onTaskFinished(String result) {
        // Cleared before parsing so that a failed reply still lets the next scroll try again.
        loading = false;
        try {
            List<ProjectInfo> all = ResponseParser.parseArticles(result);
            // An empty page adds nothing; the toast says there are no projects if the list is
            // still empty, and no more projects otherwise.
            if (all.size() == 0) {
                if (projectList.size() == 0) {
                    Logger.toast(context, "您还没有项目");
                } else {
                    Logger.toast(context, "没有更多项目了");
                }
            } else {
                projectList.addAll(all);
                adapter.notifyDataSetChanged();
            }
        } catch (ResponseParser.ApiException e) {
            // The failed page is asked for again at the next load-more.
            page--;
            ResponseParser.showError(context, e);
        }
    }

    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        private int lastVisibleItem;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Another page is fetched only when scrolling stops with the last item visible and no
            // request is running. lastVisibleItem is refreshed in onScrolled.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == adapter.getItemCount() && !loading) {
                loading = true;
                new StringTask(ManageActivity.this) {
                    @Override
                    protected String runTask(String... args) {
                        page++;
                        return ApiService.getContents(page);
                    }
                }.execute();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // findLastVisibleItemPosition returns -1 (NO_POSITION) when no item is visible.
            lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code leaves the list alone; the returned id is compared with each
        // project's name, and only the first match is removed.
        if (resultCode == 10086) {
            String deleteId = data.getStringExtra("id");
            for (int i = 0; i < projectList.size(); i++) {
                if (projectList.get(i).getName().equals(deleteId)) {
                    projectList.remove(i);
                    break;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }
}
