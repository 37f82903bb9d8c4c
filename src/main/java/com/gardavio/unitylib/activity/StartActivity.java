/*
 * Runs the home screen: it handles an incoming launch intent, builds the views, starts an update
 * check, registers or loads the user, asks for storage permission, and sets up a five-page preview
 * pager whose dots follow the selected page. Order in onCreate matters: handleIntent sets
 * handledPanoramaIntent before checkForUpdate reads it, and initViews must fill dotViews before
 * updateDots runs. currentPage is written by the pager's page listener and read by
 * pageClickListener to choose what a tap on a page opens. Registration and profile loading run as
 * two chained background tasks, the second only once a token and authCode are stored.
 */
package com.gardavio.unitylib.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardavio.unitylib.FeedbackHelper;
import com.gardavio.unitylib.MainApplication;
import com.gardavio.unitylib.R;
import com.gardavio.unitylib.adapter.PreviewPagerAdapter;
import com.gardavio.unitylib.helper.AppInstallChecker;
import com.gardavio.unitylib.helper.AppUpdater;
import com.gardavio.unitylib.helper.Config;
import com.gardavio.unitylib.model.KeyValue;
import com.gardavio.unitylib.net.ApiService;
import com.gardavio.unitylib.net.ResponseParser;
import com.gardavio.unitylib.task.StringTask;
import com.gardavio.unitylib.unity.WepanoInterface;
import com.gardavio.unitylib.unity.WepanoProxy;
import com.gardavio.unitylib.view.ChoosePanoCameraDialog;
import com.gardavio.unitylib.view.MenuDialog;
import com.gardavio.xlib.util.PermissionHelper;
import com.gardavio.xlib.util.StringUtil;
import com.gardavio.xlib.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set from outside this class; onResume consumes it once by calling choosePano and clearing
     * it, so the chooser opens only on the first resume after it is set.
     */
    public static boolean isTakePanoramaAndResult = false;
    /**
     * Set as soon as the import dialog is shown, whether or not the user confirms, and suppresses
     * the update check for this launch.
     */
    private boolean handledPanoramaIntent = false; // 是否由外部导入游戏全景打开

    private RelativeLayout cameraButton;
    private RelativeLayout importButton;
    private ImageView menuButton;
    private ImageView weiboButton;
    private LinearLayout tabLayout;
    private ArrayList<View> pageViews;
    /**
     * Index i holds the dot for page i, so the five dots must stay in step with the five pages
     * built in onCreate.
     */
    private List<ImageView> dotViews;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent startIntent = getIntent();
        if(startIntent!=null){
            // The three flags are distinct bits, so their sum equals their OR; the activity closes
            // only when the flags match that set exactly, and any extra flag makes the test fail.
            // It returns before setContentView, so no views are built.
            if(startIntent.getFlags()== Intent.FLAG_ACTIVITY_NEW_TASK+Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT+Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED ){
                finish();
                return;
            }
            // Runs before the layout is set and before checkForUpdate, which reads the flag this
            // call may set.
            handleIntent(startIntent);
        }

        setContentView(R.layout.activity_start);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initViews();

        // 检查更新，获取用户信息
        checkForUpdate();
        fetchUserInfo();

        // Refusal only shows a toast; the screen stays usable, and the camera button asks again
        // for the permissions it needs.
        PermissionHelper.requestPermissions(this, new PermissionHelper.PermissionCallback() {
            @Override
            public void onSuccess() {//同意权限
            }

            @Override
            public void onRefuse(List<String> refuseList) {//拒绝权限
                Logger.toast(context, getString(R.string.give_sd_per));
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Needs dotViews from initViews above; called earlier, the loop would dereference a null
        // list.
        currentPage = 0; // 默认显示第一页
        updateDots(currentPage);

        LayoutInflater inflater = LayoutInflater.from(this);
        View page0 = inflater.inflate(R.layout.start_bg0, null);
        View page1 = inflater.inflate(R.layout.start_bg1, null);
        View page2 = inflater.inflate(R.layout.start_bg2, null);
        View page3 = inflater.inflate(R.layout.start_bg3, null);
        View page4 = inflater.inflate(R.layout.start_bg4, null);
        pageViews = new ArrayList<>();
        pageViews.add(page0);
        pageViews.add(page1);
        pageViews.add(page2);
        pageViews.add(page3);
        pageViews.add(page4);
        // Every page shares one click listener, which tells the pages apart only through
        // currentPage.
        PreviewPagerAdapter adapter = new PreviewPagerAdapter(pageViews,pageClickListener);
        ViewPager viewPager = (ViewPager) findViewById(R.id.start_view_pager);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float offset, int offsetPx) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeping currentPage in sync here is what lets a tap open the target of the page
                // now on screen.
                updateDots(position);
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        showStartTip();
    }

    private int currentPage = 0;  // 当前显示第几个viewpage
    /**
     * Builds a web-view intent from currentPage. Page 0 also sets UseSystemOpen, so links tapped
     * inside that page leave the app. Page 1 opens VideoActivity instead, and the tap does nothing
     * in debug mode or when the current version is 1 or lower. Pages 2 to 4 each open their own
     * share page.
     */
    private View.OnClickListener pageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(StartActivity.this, TBSActivity.class);
            switch (currentPage) {
                case 0:
                    intent.putExtra("url", "https://static.panorama.example/dist/static/faq/index.html");
                    intent.putExtra(TBSActivity.UseSystemOpen, true);
                    break;
                case 1:
                    intent.putExtra("url", "http://static.panorama.example/tutorial/");
                    intent = new Intent(StartActivity.this, VideoActivity.class);
                    if (Config.debugMode || AppUpdater.getCurrentVersion(StartActivity.this) <= 1) {
                        return;
                    }
                    break;
                case 2:
                    intent.putExtra("url", "http://share.panorama.example/59896aa630301c16ced15ff7/");
                    break;
                case 3:
                    intent.putExtra("url", "http://share.panorama.example/599c59a5bfb94126b9c73ff6/");
                    break;
                case 4:
                    intent.putExtra("url", "http://share.panorama.example/598d25f69f10c1050c28270d/");
                    break;
            }
            startActivity(intent);
        }
    };

    // 初始化控件
    private void initViews() {
        tabLayout = (LinearLayout)findViewById(R.id.start_tab);
        cameraButton = (RelativeLayout)findViewById(R.id.start_camera);
        importButton = (RelativeLayout)findViewById(R.id.start_import);
        menuButton = (ImageView)findViewById(R.id.start_menu);
        weiboButton = (ImageView)findViewById(R.id.start_weibo);
        ImageView dot0 = (ImageView)findViewById(R.id.start_dot_0);
        ImageView dot1 = (ImageView)findViewById(R.id.start_dot_1);
        ImageView dot2 = (ImageView)findViewById(R.id.start_dot_2);
        ImageView dot3 = (ImageView)findViewById(R.id.start_dot_3);
        ImageView dot4 = (ImageView)findViewById(R.id.start_dot_4);
        dotViews = new ArrayList<>();
        dotViews.add(dot0);
        dotViews.add(dot1);
        dotViews.add(dot2);
        dotViews.add(dot3);
        dotViews.add(dot4);
        cameraButton.setOnClickListener(this);
        importButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        weiboButton.setOnClickListener(this);
        // Raising the tab bar above its siblings keeps it drawn over the pager; requestLayout and
        // invalidate make the new child order take effect.
        ViewGroup group = (ViewGroup)findViewById(R.id.activity_start);
        group.bringChildToFront(tabLayout);
        group.requestLayout();
        group.invalidate();
    }


    /**
     * Compared with the incoming intent's action to recognise a request to import a game cube
     * panorama.
     */
    private static final String ACTION_LOAD_GAME_CUBE_PANORAMA_ACTION = "com.meldavex.wepano.panorama.loadcube";

    // 处理外部启动时的导航intent
    private void handleIntent(Intent intent){
        // For the import action, the file tested is <external
        // storage>/wepano/games/minecraft/<prefix>_f.png; a null prefix is concatenated as the
        // text "null". Any other intent carrying isUpdateInfo=true only reloads the user info.
        if(intent!=null) {
            if (ACTION_LOAD_GAME_CUBE_PANORAMA_ACTION.equals(intent.getAction())) {
                final String from = intent.getStringExtra("from");
                final String prefix = intent.getStringExtra("prefix");
                File gameDir = new File(Environment.getExternalStorageDirectory() + "/wepano/games/minecraft/");
                File cubeFile = new File(Environment.getExternalStorageDirectory() + "/wepano/games/minecraft/" + prefix + "_f.png");
                // A prefix such as "../x" resolves outside the game folder, and the intent is then
                // dropped without a dialog.
                if (!isInsideDirectory(gameDir, cubeFile)) {
                    return;
                }
                final String path = cubeFile.getAbsolutePath();
                Logger.showDialog(this, "导入提示", "是否导入游戏全景？", "确定", "取消", new Logger.DialogListener() {
                    @Override
                    public void onPositiveButtonClick(DialogInterface dialog, int which) {
                        // On confirm, the cube source is passed on, a "ResultPano" call carrying
                        // the file path is queued, and then MainActivity is opened.
                        WepanoInterface.sendGameCube(from, prefix);
                        WepanoProxy.enqueueInvoke(WepanoProxy.invokeData.create("ResultPano", path));
                        Intent intent = new Intent(StartActivity.this, MainActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onNegativeButtonClick(DialogInterface dialog, int which) {
                    }

                    @Override
                    public void onNeutralButtonClick(DialogInterface dialog, int which) {
                    }
                });
                handledPanoramaIntent = true;
            } else if (intent.getBooleanExtra("isUpdateInfo", false)) {
                // 获取登录信息
                fetchUserInfo();
            }
        }
    }

    private static boolean isInsideDirectory(File dir, File file) {
        try {
            // Compares canonical paths, so ".." parts and symbolic links are resolved first. The
            // trailing separator stops a sibling such as ".../minecraft2/a.png" from matching by
            // prefix alone. If resolution fails, the file is treated as outside.
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    // 更新下方的小圆点
    private void updateDots(int page) {
        // Clears every dot, then highlights one; page must be 0 to 4, or get throws
        // IndexOutOfBoundsException.
        for (ImageView imageView:dotViews) {
            imageView.setImageResource(R.drawable.dot);
        }
        dotViews.get(page).setImageResource(R.drawable.dot_click);
    }

    // 处理点击事件
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // This branch runs only if some view with that id uses this listener; initViews registers
        // only the four buttons.
        if (id == R.id.activity_start) {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
        } else if (id == R.id.start_camera) { //android 6.0特有权限处理方法
            // Storage and camera are both required before capture; with no gyroscope, the user is
            // warned and must confirm before takePanorama runs.
            PermissionHelper.requestPermissions(this, new PermissionHelper.PermissionCallback() {
                @Override
                public void onSuccess () {//同意权限

                    if (!AppInstallChecker.hasGyroscope(context)) {//无陀螺仪传感器
                        Logger.showDialog(context, "提示", "您的设备没有陀螺仪传感器，可能无法正常拍摄全景。请问是否继续？", "确定", "取消", new Logger.DialogListener() {
                            @Override
                            public void onPositiveButtonClick(DialogInterface dialog, int which) {
                                takePanorama();
                            }

                            @Override
                            public void onNegativeButtonClick(DialogInterface dialog, int which) {
                            }

                            @Override
                            public void onNeutralButtonClick(DialogInterface dialog, int which) {
                            }
                        });


                    } else {
                        takePanorama();
                    }
                }

                @Override
                public void onRefuse(List<String> refuseList) {//拒绝权限
                    Logger.toast(context, getString(R.string.give_camera_per));
                }
            }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        } else if (id == R.id.start_import) {
            Intent intentAlbum = new Intent(context, AlbumActivity.class);
            startActivity(intentAlbum);
        } else if (id == R.id.start_menu) {
            new MenuDialog(this).show();
        } else if (id == R.id.start_weibo) {
            // In debug mode this button opens the QR scanner; otherwise it tries the app link
            // first.
            if(Config.debugMode){
                Intent intentQR = new Intent(context, ZXingActivity.class);
                startActivity(intentQR);
            }else {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("sinaweibo://userinfo?luicode=10000360&lfid=1000000000&uid=1000000001"));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {//没有安装微博App
                    // Reached only when no app handles the custom scheme; the web fallback is not
                    // wrapped in a try block.
                    i.setData(Uri.parse("http://weibo.com/example_panorama"));
                    startActivity(i);
                }
            }
        }
    }

    private void takePanorama() {
        // If either of the two listed camera packages is installed, the user chooses a capture
        // method; otherwise capture starts directly through WepanoInterface.
        if(AppInstallChecker.isPackageInstalled(context,"com.google.android.GoogleCamera") || AppInstallChecker.isPackageInstalled(context,"com.google.vr.cyclops")){
            new ChoosePanoCameraDialog(this).show();
        }else {
            WepanoInterface.takePanorama(this,4);
        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        // Forwarding the result is what lets the PermissionHelper callbacks in this class fire.
        PermissionHelper.onRequestPermissionsResult(this,requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume () {
        super.onResume();
        // Runs on every resume, so a pending feedback reply is shown each time the screen returns
        // to the foreground.
        new FeedbackHelper(context).showReplyNotification();

        if(isTakePanoramaAndResult){
            WepanoInterface.choosePano(this);
            isTakePanoramaAndResult = false;
        }
    }

    // 两次退出提示
    private long lastBackPressTime = 0L;
    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        // Two presses within 2000 ms exit the app: a press at t=10000 shows the toast, and one at
        // t=11500 (gap 1500) exits. lastBackPressTime starts at 0, so the first press always shows
        // the toast.
        if (currentTime - lastBackPressTime < 2000) {
            MainApplication.getInstance().exit();
        } else {
            Logger.toast(context, getString(R.string.double_click_close_text));
        }
        // Updated on every press, so presses 2500 ms apart keep showing the toast and never exit.
        lastBackPressTime = currentTime;
    }

    private void checkForUpdate(){
        if(!Config.debugMode && !handledPanoramaIntent) {
            // The Handler is created on the main thread, so AppUpdater can post results back to
            // the UI from the worker thread.
            final Handler handler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run(){
                    AppUpdater.checkUpdate(context,handler);
                }
            }).start();
        }
    }

    // 首次显示启动指导
    private void showStartTip(){
        Config config = Config.getInstance();
        // The flag is saved when the tip is shown, not when it is dismissed, so the tip appears
        // only on the first run even if it is never tapped.
        if(!config.getBoolean("isRunStartTip")){
            final View tipView = findViewById(R.id.start_tip);
            tipView.setVisibility(View.VISIBLE);
            tipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipView.setVisibility(View.GONE);
                }
            });
            config.putBoolean("isRunStartTip",true);
        }
    }

    private void fetchUserInfo(){// 向服务器注册以获取token，并获取用户信息
        Config config = Config.getInstance();
        // Registration runs if either value is empty. After storing both values it calls this
        // method again, which then takes the profile branch.
        if(StringUtil.isEmpty(config.getString("token")) || StringUtil.isEmpty(config.getString("authCode"))) {
            new StringTask(new StringTask.TaskListener() {
                @Override
                public void onTaskFinished(String result) {//成功获得服务器返回的token和authCode
                    KeyValue keyValue = new KeyValue();
                    try {
                        keyValue = ResponseParser.parseAuth(result);
                    } catch (ResponseParser.ApiException e) {
                        Logger.error("注册账号异常",e);
                        // A failed registration leaves no usable account, so both OK and cancel
                        // close the screen.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("网络异常，请重启应用。");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });

                        builder.setOnCancelListener (new DialogInterface.OnCancelListener(){
                            public void onCancel (DialogInterface dialog){
                                finish();
                            }
                        });
                        builder.create().show();
                        return;
                    }

                    Config config = Config.getInstance();
                    config.putString("token",keyValue.getKey());
                    config.putString("authCode",keyValue.getValue());
                    fetchUserInfo();
                }
            }){
                @Override
                protected String doInBackground(String... strings) {
                    // execute passes an empty String array, which runTask does not use.
                    return runTask(strings);
                }

                @Override
                protected String runTask(String... params) {
                    // The temporary password is stored before the request is sent, so it is kept
                    // even if registration fails.
                    String tempPwd = AppInstallChecker.randomString(6,20);
                    Config.getInstance().putString("tempPwd", tempPwd);
                    return ApiService.register("",tempPwd);
                }
            }.execute(new String[0]);
            return;
        }

        // The profile request needs the token: on a first start it runs once the registration
        // above has stored it.
        new AsyncTask(){
            @Override
            protected Object doInBackground(Object[] params) {
                return fetchProfile((String[])params);
            }

            @Override
            protected void onPostExecute (Object o) {
                // onPostExecute runs on the main thread, so the Config write in showProfile
                // happens there.
                showProfile((String)o);
            }

            protected String fetchProfile(String... params) {
                return ApiService.getProfile();
            }

            protected void showProfile(String result) {
                if (StringUtil.isEmpty(result)) {
                    Logger.error("获得用户信息为null");
                } else {
                    try {
                        // Expects a body with Data.Name, which is saved as userName; an empty
                        // result or a missing key is only logged.
                        JSONObject jsonObject = new JSONObject(result);
                        Logger.log(jsonObject.toString());
                        Config.getInstance().putString("userName", jsonObject.getJSONObject("Data").getString("Name"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.error("解析异常");
                    }

                }
            }
        }.execute(new String[0]);
    }
}
