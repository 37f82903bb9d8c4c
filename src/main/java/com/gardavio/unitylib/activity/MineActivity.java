/*
 * Personal-centre screen that shows the stored nickname and sends each tapped row to its screen,
 * to a placeholder toast, or to nothing. Tapping the nickname opens a dialog. An entry of 3 to 8
 * characters goes to ApiService.modifyName on the thread pool. Only a JSON reply that holds
 * Data.Name makes it save the new name in Config and show it. onActivityResult answers the crop
 * library's pick request by starting a square crop into cache/head.jpg.
 */
package com.gardavio.unitylib.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.net.ApiService;
import com.gardavio.unitylib.helper.Config;
import com.gardavio.unitylib.helper.FileUtils;
import com.gardavio.unitylib.task.StringTask;
import com.gardavio.xlib.util.ActivityHelper;
import com.gardavio.xlib.util.Logger;
import com.gardavio.xlib.util.StringUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心
 */
public class MineActivity extends BaseActivity implements View.OnClickListener {

    /**
     * A field because the dialog's task callback writes the saved name back into it.
     */
    private TextView nameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine);
        setupActionBar("我的");
        initViews();
    }

    private void initViews() {
        ImageView icon = (ImageView) findViewById(R.id.mine_icon);
        findViewById(R.id.mine_icon_bg);
        nameView = (TextView) findViewById(R.id.mine_name); // 昵称

        icon.setOnClickListener(this);
        findViewById(R.id.mine_recharge).setOnClickListener(this);
        findViewById(R.id.mine_balance).setOnClickListener(this);
        findViewById(R.id.mine_production).setOnClickListener(this);
        findViewById(R.id.mine_msg).setOnClickListener(this);
        findViewById(R.id.mine_feedback).setOnClickListener(this);
        findViewById(R.id.mine_about).setOnClickListener(this);
        findViewById(R.id.mine_setting).setOnClickListener(this);
        nameView.setOnClickListener(this);

        String userName = Config.getInstance().getString("userName");
        nameView.setText(userName);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.mine_icon) {
            // 点击头像暂不做处理
        } else if (id == R.id.mine_recharge) {
            Logger.toast(context, "暂未开放");
        } else if (id == R.id.mine_balance) {
            Logger.toast(context, "暂未开放");
        } else if (id == R.id.mine_production) {
            ActivityHelper.startActivity(context, ManageActivity.class);
        } else if (id == R.id.mine_msg) {
            ActivityHelper.startActivity(context, MessageActivity.class);
        } else if (id == R.id.mine_feedback) {
            ActivityHelper.startActivity(context, FeedbackActivity.class);
        } else if (id == R.id.mine_about) {
            Logger.toast(context, "暂未开放");
        } else if (id == R.id.mine_setting) {
            ActivityHelper.startActivity(context, SettingActivity.class);
        } else if (id == R.id.mine_name) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_change_name, null);
            builder.setView(view);

            final EditText nameEdit = (EditText) view.findViewById(R.id.change_name);
            builder.setTitle("修改昵称");
            // The current name is shown as a hint, not as text, so the field starts empty.
            nameEdit.setHint(nameView.getText());
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (nameEdit.getText() != null) {
                        final String name = nameEdit.getText().toString();

                        // 名字长度在3到8个字符之间
                        if (name.length() >= 3 && name.length() <= 8) {
                            new StringTask(new StringTask.TaskListener() {
                                @Override
                                public void onTaskFinished(String result) {
                                    // An empty reply counts as a failure and changes nothing.
                                    if (StringUtil.isEmpty(result)) {
                                        Logger.error("修改失败");
                                    } else {
                                        try {
                                            JSONObject json = new JSONObject(result);
                                            Logger.log(json.toString());
                                            // The value is not used; the call only checks that the
                                            // reply has a Data object with a Name string, and if
                                            // either is missing a JSONException sends control to
                                            // the failure branch before anything is saved. The
                                            // name the user typed, not the returned one, is what
                                            // gets stored.
                                            json.getJSONObject("Data").getString("Name");
                                            Config.getInstance().putString("userName", name);
                                            nameView.setText(name);
                                            Logger.error("修改成功");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Logger.error("修改失败");
                                        }
                                    }
                                }
                            }) {
                                @Override
                                protected String runTask(String... args) {
                                    return ApiService.modifyName(name);
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                        } else {
                            Logger.error("昵称长度请在 3 到 8 个字符之间");
                        }
                    }
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The crop writes its output into head.jpg under the cache subdirectory.
        File destinationFile = new File(FileUtils.getSubDirectory("cache"), "head.jpg");
        // Any result other than RESULT_OK, such as a cancelled pick, stops here.
        if (resultCode != RESULT_OK) {
            Logger.warn("图片切割返回异常");
            return;
        }
        switch (requestCode) {
            case com.soundcloud.android.crop.Crop.REQUEST_PICK:
                // Crop.of takes the picked image and the destination file, asSquare fixes a 1:1
                // aspect, and start launches the crop screen with this activity as the receiver;
                // the crop's own result comes back with a different request code and falls into
                // default.
                com.soundcloud.android.crop.Crop.of(data.getData(), Uri.fromFile(destinationFile)).asSquare().start(this);
                Logger.warn(data.toString());
                break;
            default:
                break;
        }
    }
}
