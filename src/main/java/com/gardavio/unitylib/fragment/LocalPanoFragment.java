/*
 * Lists local panoramas in a two-column grid inside an album screen and lets the user preview,
 * select, use or delete them. Once storage permission is granted, LoadSdkPanoTask lists the .jpg
 * files in the outputs directory except cube faces, replaces the list with them sorted by date,
 * then starts a media query. The image ids from that query feed ParsePanoTask, which keeps images
 * at least twice as wide as tall and adds each new path one at a time. Selection lives in
 * ManageAdapter while choose mode belongs to the hosting AlbumActivity, so the two are switched
 * together. Leaving the view cancels the tasks and turns off image decoding through a shared
 * static flag.
 */
package com.gardavio.unitylib.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.activity.AlbumActivity;
import com.gardavio.unitylib.activity.MainActivity;
import com.gardavio.unitylib.activity.PreviewActivity;
import com.gardavio.unitylib.adapter.ManageAdapter;
import com.gardavio.unitylib.cache.ImageLoader;
import com.gardavio.unitylib.helper.AppInstallChecker;
import com.gardavio.unitylib.helper.FileUtils;
import com.gardavio.unitylib.helper.HttpUtil;
import com.gardavio.unitylib.helper.ImageUtils;
import com.gardavio.unitylib.model.PanoInfo;
import com.gardavio.unitylib.task.ImageDecodeTask;
import com.gardavio.unitylib.task.MediaQueryTask;
import com.gardavio.unitylib.unity.WepanoInterface;
import com.gardavio.unitylib.view.LoadingIndicator;
import com.gardavio.xlib.util.ActivityHelper;
import com.gardavio.xlib.util.Logger;
import com.gardavio.xlib.util.PermissionHelper;
import com.gardavio.xlib.util.StringUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as ManageAdapter's listener; panoItems is the same list instance the adapter was built
 * with, so it is edited in place and followed by notifyDataSetChanged rather than replaced.
 */
public class LocalPanoFragment extends BaseFragment implements ManageAdapter.ManageListener{
    private RecyclerView recyclerView;
    private ManageAdapter adapter;
    private List<PanoInfo> panoItems;
    private GridLayoutManager layoutManager;
    private LoadingIndicator loadingDialog;
    private LoadSdkPanoTask loadSdkPanoTask;
    private ParsePanoTask parsePanoTask;
    private MediaQueryTask loadPanoTask;

    /**
     * Holds the latest visibility hint, which can arrive before onCreateView, so view setup can
     * still register this fragment with handler.
     */
    private boolean visibleToUser;

    /**
     * Set only when the host is an AlbumActivity; choose mode, the choose bar and the tutorial
     * download callback all go through it.
     */
    private AlbumActivity albumActivity;
    private Context context;

    private String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local_pano, container, false);

        context = getContext();
        if (getActivity() instanceof AlbumActivity){
            albumActivity = (AlbumActivity) getActivity();
        } else {
            Logger.warn("开启者的 Activity 异常");
            Logger.toast("开启者的 Activity 异常");
        }

        recyclerView = (RecyclerView)view.findViewById(R.id.local_pano_recycler);
        panoItems = new ArrayList<>();
        adapter = new ManageAdapter(context, panoItems,this);
        recyclerView.setAdapter(adapter);

        layoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);

        // Splits the space left by two 168 dp columns into three equal gaps: if the columns take
        // 1008 of 1080 pixels, gap is (1080 - 1008) / 3 = 24.
        final int gap = (AppInstallChecker.getScreenWidth(context) - AppInstallChecker.dpToPx(168.0F) * 2) / 3;
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                // Even adapter positions sit in the left column and are pushed in by a full gap,
                // odd ones by half of it; with a gap of 24 that is 24 and 12 pixels.
                if (0 == position % 2) {
                    outRect.left = gap;
                } else {
                    outRect.left = gap / 2;
                }
            }
        });

        // Applies a visibility hint that came before the view existed, when it could not yet be
        // passed to handler.
        if (visibleToUser) {
            handler.setSelectedFragment(this);
        }

        // Loading starts only from the permission callback; on refusal the grid stays empty and a
        // toast asks for storage access.
        requestStoragePermission();

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.visibleToUser = isVisibleToUser;
        // handler can still be null when the hint arrives early, which is why the flag is also
        // stored for onCreateView.
        if (isVisibleToUser && handler != null) {
            handler.setSelectedFragment(this);
        }
    }

    private void requestStoragePermission() {
        PermissionHelper.requestPermissions(this, new PermissionHelper.PermissionCallback() {
            @Override
            public void onSuccess() {
                startLoadingSdkPano();
            }

            @Override
            public void onRefuse(List<String> refusedPermissions) {
                Logger.toast(getContext(), getString(R.string.give_sd_per));
            }
        }, storagePermission);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so PermissionHelper can call the onSuccess or onRefuse callback
        // registered in requestStoragePermission.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * 启动加载 SDK 缓存全景图任务
     */
    private void startLoadingSdkPano() {
        // Re-enables decoding that cancelTasks switches off; the flag is static, so it is reset
        // before every load, including the reload after a deletion.
        ImageDecodeTask.disabled = false;
        // A fresh indicator for each load; the tasks hide it once the first item appears or when
        // nothing is found.
        loadingDialog = new LoadingIndicator(getActivity());

        loadSdkPanoTask = new LoadSdkPanoTask();
        Logger.log("开始执行loadSDKPanoTask");
        loadSdkPanoTask.execute();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling with AsyncTask.cancel means the tasks' post-execute steps give way to
        // cancellation before the list is cleared below.
        cancelTasks();
        if (loadingDialog != null) {
            loadingDialog.hide();
        }
        panoItems.clear();
        ImageLoader.clearMemoryCache();
    }

    private void cancelTasks() {
        if (loadSdkPanoTask != null) {
            Logger.log("loadSDKPanoTask销毁");
            loadSdkPanoTask.cancel(true);
        }
        if (loadPanoTask != null) {
            Logger.log("loadPanoTask销毁");
            loadPanoTask.cancel(true);
            // MediaQueryTask also keeps its own cancelled flag, set alongside the AsyncTask
            // cancellation.
            loadPanoTask.setCancelled(true);
        }
        if (parsePanoTask != null) {
            Logger.log("parseTask销毁");
            parsePanoTask.cancel(true);
            // Only this reference is cleared; the other two are kept and replaced on the next
            // load.
            parsePanoTask = null;
        }
        // Static flag read by ImageDecodeTask; it stays off until startLoadingSdkPano runs again.
        ImageDecodeTask.disabled = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is first passed on to WepanoInterface, whatever its request code.
        WepanoInterface.onActivityResult(requestCode, resultCode, data, context);
        // 从预览页返回
        if (requestCode == 48) {
            // For the preview request (code 48, as sent by onItemClick), a missing result only
            // shows an error toast and leaves the selection as it was.
            if (data == null) {
                Toast.makeText(context, R.string.error_close, Toast.LENGTH_SHORT).show();
            } else {
                int index = data.getIntExtra("index", 0);
                boolean isChecked = data.getBooleanExtra("isChecked", false);
                boolean isOpenUnity = data.getBooleanExtra("isOpenUnity", false);
                // The selection is rebuilt from the position list the preview returns: first
                // cleared, then each returned position is marked.
                adapter.clearSelection();
                for (int checked : (List<Integer>) data.getSerializableExtra("list")) {
                    adapter.setSelected(checked, true);
                }
                // When the preview asks to open the viewer, the shown item is added before the
                // whole selection is used.
                if (isOpenUnity) {
                    adapter.setSelected(index, true);
                    useSelectedPanos();
                }
                // The shown item finally takes the checked state the preview reports, overriding
                // what the returned list said about it.
                adapter.setSelected(index, isChecked);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /** 使用选中的全景 */
    private void useSelectedPanos() {
        String[] items = adapter.getSelectedPaths();

        // With nothing selected only a toast appears; otherwise the main activity starts, the
        // selected paths go to WepanoInterface and the album screen finishes.
        if (items == null || items.length == 0) {
            Logger.toast(getString(R.string.choose_pano_text));
        } else {
            ActivityHelper.startActivity(context, MainActivity.class);
            WepanoInterface.onPanoItemClick(context, items);
            getActivity().finish();
        }
    }

    private void deleteSelectedPanos() {
        // Works as a three-way toggle: outside edit mode it only turns edit mode on; in edit mode
        // with nothing selected it turns it off; with a selection it asks for confirmation first.
        if (adapter.editMode) {
            if (adapter.getSelectedPaths().length > 0) {
                Logger.showDialog(context, getString(R.string.del), getString(R.string.is_del_pano_text),
                        getString(R.string.sure), getString(R.string.cancel), new Logger.DialogListener() {
                            @Override
                            public void onPositiveButtonClick(DialogInterface dialog, int which) {
                                for (String path : adapter.getSelectedPaths()) {
                                    // A preview path stands for a set of files sharing its base
                                    // name: for /x/abc_preview.jpg the base /x/abc yields the six
                                    // faces abc_b.jpg to abc_u.jpg, the preview itself and
                                    // abc.txt.
                                    if (path.contains("_preview.jpg")) {
                                        path = path.replace("_preview.jpg", "");
                                        FileUtils.deleteFile(path + "_b.jpg");
                                        FileUtils.deleteFile(path + "_d.jpg");
                                        FileUtils.deleteFile(path + "_f.jpg");
                                        FileUtils.deleteFile(path + "_l.jpg");
                                        FileUtils.deleteFile(path + "_r.jpg");
                                        FileUtils.deleteFile(path + "_u.jpg");
                                        FileUtils.deleteFile(path + "_preview.jpg");
                                        FileUtils.deleteFile(path + ".txt");
                                        // The media database is told about the preview path, the
                                        // one the list showed.
                                        WepanoInterface.updateImageDatabase(context,path + "_preview.jpg");
                                    } else {
                                        FileUtils.deleteFile(path);
                                        WepanoInterface.updateImageDatabase(context,path);
                                    }
                                }
                                // After deleting, pending tasks stop and the list is rebuilt from
                                // scratch, since the shown items no longer match the files.
                                cancelTasks();
                                panoItems.clear();
                                quitChooseMode();
                                startLoadingSdkPano();
                            }

                            @Override
                            public void onNegativeButtonClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onNeutralButtonClick(DialogInterface dialog, int which) {

                            }
                        });
            } else {
                adapter.editMode = false;
                adapter.notifyDataSetChanged();
            }
        } else {
            adapter.editMode = true;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(int position, PanoInfo panoInfo) {
        // Taken before any toggling, so the preview receives the selection as it stood at the
        // click.
        final List<Integer> list = adapter.getSelectedPositions();
        // In choose mode a click toggles the item and refreshes the selected count in the host's
        // bar.
        if (albumActivity.isChooseMode){
            adapter.toggleSelected(position);
            adapter.notifyDataSetChanged();
            albumActivity.updateChooseText("已选择：" + adapter.getSelectedPositions().size());
        } else {
            // Otherwise the preview opens on every listed path with the clicked index and current
            // selection; its answer returns through onActivityResult with code 48.
            Intent intent = new Intent(context, PreviewActivity.class);
            intent.putExtra("path", AppInstallChecker.getPaths(panoItems));
            intent.putExtra("index", position);
            intent.putExtra("isChecked", list.contains(position));
            intent.putExtra("list", (Serializable) list);
            startActivityForResult(intent, 48);
        }
    }

    @Override
    public boolean onItemLongClick(int position, PanoInfo panoInfo) {
        // The host shows its choose bar and routes that bar's edit and delete buttons back to this
        // fragment.
        albumActivity.intoChooseMode(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int id = v.getId();
                if (id == R.id.album_choose_bar_edit) {
                    useSelectedPanos();
                } else if (id == R.id.album_choose_bar_del) {
                    deleteSelectedPanos();
                }
            }
        });
        // A long press both enters choose mode and toggles the pressed item; returning true
        // consumes the press so no click follows.
        adapter.editMode = true;
        adapter.toggleSelected(position);
        adapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Resets the adapter's edit state and selection, then the host's bar, keeping both in step.
     */
    public void quitChooseMode(){
        adapter.editMode = false;
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
        albumActivity.quitChooseMode();
    }

    @Override
    public boolean isBackHandled() {
        // Consumes the back press only to leave choose mode; otherwise it is left to the host.
        if (albumActivity.isChooseMode){
            quitChooseMode();
            return true;
        }
        return false;
    }

    /**
     * 解析全景缓存图片线程
     */
    private class ParsePanoTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return filterPanoramas(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onPanosFiltered((List<PanoInfo>)o);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            addFilteredPano((PanoInfo[])values);
        }

        protected List<PanoInfo> filterPanoramas(Object... params) {
            // The single argument is the id list handed over by the media query callback.
            ArrayList<Long> list = (ArrayList<Long>)params[0];
            List<PanoInfo> items = new ArrayList<>();

            for (Long origId : list) {
                PanoInfo panoInfo = new PanoInfo();
                // Each id becomes a KIND_TWO item with only its id set; fillPanoInfo fills in the
                // rest later on the main thread.
                panoInfo.setStatus(PanoInfo.KIND_TWO);
                panoInfo.setOrigId(origId.longValue());
                items.add(panoInfo);
            }

            BitmapFactory.Options opt = new BitmapFactory.Options();
            // inJustDecodeBounds reads only the size fields without decoding pixels; the same
            // options object serves every file.
            opt.inSampleSize = 1;
            opt.inJustDecodeBounds = true;

            for (PanoInfo info : items) {
                // On cancellation the result becomes null and the scan stops.
                if (isCancelled()) {
                    Logger.log("任务终止，结束运行");
                    items = null;
                    break;
                }
                long imageId = info.getOrigId();
                String path = ImageUtils.getPathFromId(context, imageId);

                BitmapFactory.decodeFile(path, opt);
                // Keeps images whose integer width-to-height ratio is at least 2: 4000 by 2000
                // gives 2 and is kept, 3999 by 2000 gives 1 and is skipped; checking for a zero
                // side first also keeps the division from dividing by zero.
                if (opt.outWidth == 0 || opt.outHeight == 0
                        || opt.outWidth / opt.outHeight < 2) continue;
                // Each match is published at once, so the grid fills item by item instead of
                // waiting for the whole scan.
                publishProgress(new PanoInfo[]{info});
            }

            // The returned list holds every id, not just the published ones; onPanosFiltered goes
            // by panoItems instead.
            return items;
        }

        protected void addFilteredPano(PanoInfo... params) {
            super.onProgressUpdate(params);
            // The first published match hides the loading indicator.
            loadingDialog.hide();

            PanoInfo panoInfo = params[0];
            // Fills path and size from the id; items of zero size are logged and dropped.
            ImageUtils.fillPanoInfo(context, panoInfo);
            if (panoInfo.getSize() == 0) {
                Logger.warn(panoInfo.getPath() + "文件为空，忽略。");
                return;
            }

            // Drops the item when a listed entry already has the same non-empty path, such as an
            // outputs file the media query also returns; empty paths never count as a match.
            for (PanoInfo panoItem : panoItems) {
                // 进行路径判断，路径一致才算是一个文件
                if (StringUtil.isEmpty(panoItem.getPath()) ||
                        StringUtil.isEmpty(panoInfo.getPath())) {
                    continue;
                }
                if (panoItem.getPath().equals(panoInfo.getPath())) {
                    return;
                }
            }
            panoItems.add(panoInfo);
            adapter.notifyDataSetChanged();
        }

        protected void onPanosFiltered(List<PanoInfo> filteredPanos) {
            // An empty grid after the scan leads to an offer to download a tutorial panorama;
            // otherwise a success toast is shown.
            if (panoItems.size() == 0 ) {
                loadingDialog.hide();
                Logger.showDialog(context, getString(R.string.tip), getString(R.string.download_test_pano_text),
                        getString(R.string.sure), getString(R.string.cancel), new Logger.DialogListener() {
                            @Override
                            public void onPositiveButtonClick(DialogInterface dialog, int which) {
                                // The download runs on a new thread, and its result is added to
                                // the list on the UI thread through the host activity.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String tutorialUrl = "http://static.panoapp.example/tutorial/tutorial.jpg";
                                        // Saved under a fixed name in the app's external downloads
                                        // folder.
                                        final File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "tutorial.jpg");
                                        final String fileDownloadPath = file.toString();

                                        HttpUtil.download(tutorialUrl, fileDownloadPath);
                                        albumActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                PanoInfo panoInfo = new PanoInfo();
                                                panoInfo.setPath(fileDownloadPath);
                                                panoInfo.setFileName(file.getName());
                                                panoInfo.setCreateDate(new Date(System.currentTimeMillis()));
                                                // The size is read after the download; with zero
                                                // size the item stays out, but the grid is refreshed
                                                // either way.
                                                panoInfo.setSize(FileUtils.getFileSize(fileDownloadPath));
                                                if (panoInfo.getSize() == 0) {
                                                    Logger.warn(panoInfo.getPath() + "文件为空，忽略。");
                                                } else {
                                                    panoItems.add(panoInfo);
                                                }
                                                adapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }).start();
                            }

                            @Override
                            public void onNegativeButtonClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onNeutralButtonClick(DialogInterface dialog, int which) {

                            }
                        });
            } else {
                Logger.toast(getString(R.string.load_succsee));
            }
        }
    }

    /**
     * 加载 SDK 缓存图片线程
     */
    class LoadSdkPanoTask extends AsyncTask{
        @Override
        protected Object doInBackground(Object[] params) {
            return listPanoFiles(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onPanoFilesLoaded((List<String>)o);
        }

        /**
         * 加载 SD 卡放入文件
         * @param params 参数组
         * @return 列出的文件
         */
        protected List<String> listPanoFiles(Object... params) {
            List<String> files = new ArrayList<>();

            // A missing or unlistable directory returns null, which onPanoFilesLoaded treats as an
            // empty list.
            File dir = FileUtils.getSubDirectory("outputs");
            if (null == dir) {
                Logger.warn("输出目录获取失败！");
                return null;
            }
            File[] paths = dir.listFiles();
            if (paths == null) {
                Logger.warn("输出目录无法列出文件！");
                return null;
            } else {
                for (File file : paths) {
                    String path = file.getPath();
                    // Keeps paths containing .jpg but not the six cube-face suffixes, so each face
                    // set appears once through its preview: of abc_f.jpg and abc_preview.jpg only
                    // the latter stays.
                    if (!path.contains(".jpg")
                            || path.contains("_b.jpg") || path.contains("_d.jpg")
                            || path.contains("_f.jpg") || path.contains("_l.jpg")
                            || path.contains("_r.jpg") || path.contains("_u.jpg")) continue;
                    files.add(path);
                }
            }
            return files;
        }

        /**
         * 全景文件加载完毕情况
         * @param panos 加载到的全景文件
         */
        protected void onPanoFilesLoaded(List<String> panos) {
            // Without the output folder's files the gallery's panoramas are still looked for.
            if (panos == null) panos = new ArrayList<>();
            List<PanoInfo> items = new ArrayList<>();
            for (String path : panos) {
                PanoInfo panoInfo = new PanoInfo();
                panoInfo.setStatus(PanoInfo.KIND_ONE);
                panoInfo.setPath(path);
                // Uses the text after the last slash as the file name; with no slash lastIndexOf
                // gives -1 and the whole path is kept.
                panoInfo.setFileName(path.substring(path.lastIndexOf('/') + 1, path.length()));
                panoInfo.setCreateDate(AppInstallChecker.getFileDate(panoInfo.getPath()));
                panoInfo.setSize(FileUtils.getFileSize(path));
                if (panoInfo.getSize() == 0) {
                    Logger.warn(panoInfo.getPath() + "文件为空，忽略。");
                } else {
                    items.add(panoInfo);
                }
            }
            // 按时间排序
            items = AppInstallChecker.sortByDate(items);

            // If the outputs directory gave nothing, the indicator stays up until the gallery scan
            // publishes a match or finds none.
            if (items.size() != 0) {
                loadingDialog.hide();
            }

            // Replaces the whole list, dropping items from any earlier load.
            panoItems.clear();
            panoItems.addAll(items);
            adapter.notifyDataSetChanged();
            Logger.log("loadSDKPanoTask执行完毕");

            // The gallery query starts only once the directory items are listed, so ParsePanoTask
            // can check new items against them by path.
            loadPanoTask = new MediaQueryTask(context);
            Logger.log("开始执行loadPanoTask");
            loadPanoTask.setListener(new MediaQueryTask.UriListCallback() {
                @Override
                public void onQueryDone(ArrayList<Uri> uriList, ArrayList<Long> originIds) {
                    Logger.log("开始筛选");
                    // Only the id list is used; the URI list is not passed on.
                    parsePanoTask = new ParsePanoTask();
                    parsePanoTask.execute(originIds);
                }
            });
            loadPanoTask.execute();
        }
    }

}
