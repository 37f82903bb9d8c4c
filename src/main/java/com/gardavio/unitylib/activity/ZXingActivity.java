/*
 * Scans QR codes with the camera and acts on each result. For a scan whose URL host matches the
 * fixed panorama host, it asks ApiService for a file list and downloads each file into a fixed
 * subdirectory of the games directory, naming it with the f query value as a prefix. When exactly
 * six matching files exist, it opens MainActivity on the scene. Any other scan opens its text as a
 * URL in TBSActivity. The isDownloading flag, shared by the scan callback and both task listeners,
 * blocks a second panorama download while one runs; the scanner is set up only after the camera
 * permission is granted, and again on each onStart.
 */
package com.gardavio.unitylib.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.view.LoadingDialog;
import com.gardavio.unitylib.net.ApiService;
import com.gardavio.unitylib.net.ResponseParser;
import com.gardavio.unitylib.helper.FileUtils;
import com.gardavio.unitylib.helper.HttpUtil;
import com.gardavio.unitylib.task.StringTask;
import com.gardavio.unitylib.unity.WepanoInterface;
import com.gardavio.xlib.util.Logger;
import com.gardavio.xlib.util.PermissionHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ZXingActivity extends BaseActivity implements QRCodeView.Delegate {

    private ZXingView scannerView;
    /**
     * True from the moment a panorama scan is accepted until the file-list request fails or the
     * download task finishes.
     */
    private boolean isDownloading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zxing);

        scannerView = (ZXingView) findViewById(R.id.zxingview);

        PermissionHelper.requestPermissions(this, new PermissionHelper.PermissionCallback() {
            @Override
            public void onSuccess() {
                // The activity becomes the scanner's delegate only here, after the camera
                // permission is granted; if the permission is refused, only a warning is logged.
                scannerView.setDelegate(ZXingActivity.this);
                scannerView.c();
                scannerView.a();
                scannerView.e();
            }

            @Override
            public void onRefuse(List<String> refusePermissions) {
                Logger.warn("请授予相机权限");
            }
        }, Manifest.permission.CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result lets PermissionHelper call onSuccess or onRefuse for the request
        // made in onCreate.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
        scannerView.c();// 打开后置摄像头开始预览，但是并未开始识别
        scannerView.a();// 显示扫描框
        scannerView.e();// 开始识别二维码
    }

    @Override
    protected void onStop() {
        super.onStop();
        scannerView.d();                 // 关闭摄像头预览，并且隐藏扫描框
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        scannerView.h();
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        Logger.log("扫码成功");
        Logger.toast(context, result);
        // The raw text is toasted before handling, whatever kind of result it is.
        handleScanResult(result);
        scannerView.e();
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        Logger.toast(context, "无法打开相机，请为应用提供权限……");
    }

    // 解析获取到的二维码数据，进行相应操作，如果非全景数据则直接跳到文件的 URL 链接
    private void handleScanResult(final String result) {
        // Any text is parsed as a URI; text without a host gives null, which fails the comparison
        // and falls through to the web-page branch.
        Uri resultUri = Uri.parse(result);
        final String host = resultUri.getHost();
        if ("w.panoapp.example".equals(host)) {
            // 全景内容，读取查询参数
            final String sceneName = resultUri.getQueryParameter("n");
            final String fileName = resultUri.getQueryParameter("f");
            final String extra = resultUri.getQueryParameter("e");

            // A scan that arrives while a download runs is rejected with a toast and is not
            // queued.
            if (isDownloading) {
                Logger.toast(context, "等待内容下载完成，请稍候……");
                return;
            } else {
                Logger.toast(context, "成功识别全景内容，正在下载……");
                isDownloading = true;
            }
            final LoadingDialog loadingDialog = new LoadingDialog(context);
            loadingDialog.show();

            // 异步访问服务器获取全景文件下载路径
            new StringTask(new StringTask.TaskListener() {
                @Override
                public void onTaskFinished(String result) {
                    List<String> fileList = null;
                    // 解析获取到的数据
                    try {
                        fileList = ResponseParser.parseStringList(result);
                    } catch (ResponseParser.ApiException e) {
                        ResponseParser.showError(context, e);
                    }

                    // 未获取到文件路径
                    if (fileList == null) {
                        // Reached when parsing threw and left fileList null; clearing the flag
                        // lets the next scan start over.
                        Logger.toast(context, "遇到网络错误，请尝试重新扫码");
                        isDownloading = false;
                        loadingDialog.dismiss();
                        // 否则进行文件下载
                    } else {
                        final File gamesDir = FileUtils.getSubDirectory("games");
                        final File minecraftDir = new File(gamesDir, "minecraft");
                        final List<String> files = fileList;
                        new StringTask(new StringTask.TaskListener() {
                            @Override
                            public void onTaskFinished(String result) {
                                // The flag and dialog are reset before the count check, so a
                                // failed count still allows a rescan.
                                isDownloading = false;
                                loadingDialog.dismiss();

                                // 下载完成后检查文件数量
                                String[] currentFiles = minecraftDir.list();
                                // Counts every file in the directory whose name contains the f
                                // value, including files from earlier downloads; a missing
                                // directory gives null and a count of 0, and only exactly six
                                // matches continue, so five or seven show the error toast.
                                int count = 0;
                                for (int i = 0; currentFiles != null && i < currentFiles.length; i++){
                                    String file = currentFiles[i];
                                    if (file.contains(fileName)) {
                                        count ++;
                                    }
                                }
                                // 六个都下载完，跳转到相应全景下标
                                if (count == 6){
                                    // 跳转到预载入该 Scene Name 和 File Name 的场景
                                    Intent intent = new Intent(context, MainActivity.class);
                                    startActivity(intent);
                                    // result is the last saved file path from runTask, or an empty
                                    // string if every file was skipped; it is passed as a
                                    // one-element array after MainActivity is started.
                                    WepanoInterface.onPanoItemClick(context, new String[]{result});
                                } else {
                                    Logger.toast(context, "遇到网络错误，请尝试重新扫码");
                                }
                            }
                        }) {
                            @Override
                            protected void onProgressUpdate(Integer... values) {
                                updateProgress(values);
                            }

                            @Override
                            protected String runTask(String... params) {
                                // Stays empty unless at least one file passes the directory check;
                                // otherwise it ends as the path of the last file downloaded.
                                String result = "";
                                for(int i = 0; i < files.size(); i++){
                                    final String filePath = files.get(i);
                                    // 更新进度
                                    loadingDialog.updateProgress(i + 1, files.size() + 1);

                                    // 从路径中解析出文件名，预加标识字符以供查找
                                    List<String> segments = Uri.parse(filePath).getPathSegments();
                                    Logger.log("正在下载 " + filePath);
                                    // The local name is the f value, an underscore and the last
                                    // URL path segment; for example, f=abc and path /x/y/1.jpg
                                    // give abc_1.jpg.
                                    File target = new File(minecraftDir, fileName + "_" + segments.get(segments.size() - 1));
                                    // A name that resolves outside the target directory is logged
                                    // and skipped, and the loop moves on to the next file.
                                    if (!isInsideDirectory(minecraftDir, target)) {
                                        Logger.warn("文件路径无效 " + target);
                                        continue;
                                    }
                                    // 反馈最后一个文件路径，以供点击时查找
                                    result = target.toString();
                                    // The server path is appended to a fixed base address, and the
                                    // files are fetched one after another in this loop.
                                    HttpUtil.download("http://cubemaps.panoapp.example" + filePath, result);
                                }
                                return result;
                            }

                            protected void updateProgress(Integer... values){
                                super.onProgressUpdate(values);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }){
                @Override
                protected String runTask(String... params) {
                    // 获取全景文件列表
                    return ApiService.getCubemaps(sceneName, fileName, extra);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // 其他类型网页，不进行下载，直接跳转显示即可
            Intent intent = new Intent(this, TBSActivity.class);
            // Results outside the panorama host are passed on unchanged as the url extra, with no
            // download.
            intent.putExtra("url", resultUri.toString());
            startActivity(intent);
        }
    }

    /**
     * Compares canonical paths, which resolve . and .. segments and symbolic links; the separator
     * is appended so a sibling whose name merely starts the same way, such as /a/b2 for /a/b, does
     * not count as inside, and a path that cannot be resolved counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
