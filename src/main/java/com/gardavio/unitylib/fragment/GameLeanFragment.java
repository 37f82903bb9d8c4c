/*
 * Prepares a panorama-screenshot script for a separate game launcher app and guides the user
 * through importing it, all from one button click. The click copies the bundled script asset into
 * the app's working directory. It then checks whether the launcher package is installed. If it is
 * missing, a dialog offers to open its download link. If it is present, a three-button dialog
 * offers to hand the script file to whatever app views it, to dismiss with a hint, or to play a
 * tutorial video in VideoActivity, and the game's version name decides whether an extra note is
 * appended.
 */
package com.gardavio.unitylib.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.activity.VideoActivity;
import com.gardavio.unitylib.helper.AppInstallChecker;
import com.gardavio.unitylib.helper.FileUtils;
import com.gardavio.xlib.util.Logger;

import java.io.File;
import java.io.IOException;

public class GameLeanFragment extends Fragment {
    private String mParam1;
    private String mParam2;

    /**
     * Stores both strings in the argument bundle rather than in fields, so they come back when the
     * system recreates the fragment; onCreate reads them under the same keys.
     */
    public static GameLeanFragment newInstance(String param1, String param2) {
        GameLeanFragment fragment = new GameLeanFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_game_lean, container, false);

        view.findViewById(R.id.game_lean_mc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declared final so the dialog callbacks below can hand this same file to the
                // importing app.
                final File scriptFile = new File(FileUtils.getWepanoDirectory(), "全景截图.js");
                try {
                    // A failed copy is only logged, and the install check and dialogs follow as
                    // usual.
                    FileUtils.copyStream(getContext().getAssets().open("MCPE-Screenshoter.js"), scriptFile);
                } catch (IOException e) {
                    Logger.error("全景截图插件复制异常……", e);
                }
                // Only the launcher's package decides which dialog appears; the game package is
                // queried just for its version once the launcher is found.
                String packageName = "net.example.mcpelauncher";
                boolean blockLauncherInstalled = AppInstallChecker.isPackageInstalled(getContext(), packageName);
                if (!blockLauncherInstalled){
                    Logger.showDialog(getContext(), "提示", "检测到未安装 BlockLauncher，是否立即安装？", "确定", "取消", new Logger.DialogListener() {
                        @Override
                        public void onPositiveButtonClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://static.panoapp.example/dist/static/game/minecraft/BlockLauncher.apk"));
                            startActivity(intent);
                        }
                        @Override
                        public void onNegativeButtonClick(DialogInterface dialog, int which) {

                        }
                        @Override
                        public void onNeutralButtonClick(DialogInterface dialog, int which) {

                        }
                    });
                } else{
                    String minecraftVersion = AppInstallChecker.getVersionName(getContext(), "com.mojang.minecraftpe");
                    String[] versions = minecraftVersion.split("[.]");
                    // Flags only version names with at least three dot-separated parts whose first
                    // two are 1 and 2: "1.2.13" splits into 1, 2, 13 and sets the flag, while
                    // "1.2" (two parts) or "1.20.1" (second part 20) do not.
                    boolean isMcVer12 = versions.length >= 3 && versions[0].equals("1") && versions[1].equals("2");

                    Logger.showThreeButtonDialog(getContext(), "我的世界全景教程",
                            "是否立即将脚本导入 BlockLauncher？\nTip: 如果自动导入失败，请在 Block Launcher 手动导入 SD 卡 wepano 目录下的 全景截图.js。"
                                    + (isMcVer12 ? "\n1.2 Beta 用户请加群 123456789 了解测试版所需的额外工作。" : ""),
                        "确定", "取消", "视频教程", new Logger.DialogListener() {
                            @Override
                            public void onPositiveButtonClick(DialogInterface dialog, int which) {
                                final Context context = getContext();
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", scriptFile);
                                    intent.setDataAndType(fileUri, "application/js");
                                } else {
                                    intent.setDataAndType(Uri.fromFile(scriptFile), "application/js");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                                try {
                                    // The hint toast comes before the launch, so it shows even
                                    // when no app handles the intent and the catch below adds the
                                    // manual-import message.
                                    Logger.toast(getContext(), "导入插件后，您可以直接启动 Block Launcher 并在游戏过程中随时拍摄、分享全景。");
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    Logger.toast(context, "无法直接导入，请在 Block Launcher 手动导入 SD 卡 wepano 目录下的 全景截图.js");
                                    e.printStackTrace();
                                }
                            }
                            @Override
                            public void onNegativeButtonClick(DialogInterface dialog, int which) {
                                Logger.toast(getContext(), "导入插件后，您可以直接启动 Block Launcher 并在游戏过程中随时拍摄、分享全景。");
                            }
                            @Override
                            public void onNeutralButtonClick(DialogInterface dialog, int which) {
                                // The tutorial address travels as the url extra for VideoActivity
                                // to play.
                                Intent intent = new Intent(getContext(), VideoActivity.class);
                                intent.putExtra("url", "http://static.panoapp.example/tutorial/minecraftpe.mp4");
                                startActivity(intent);
                            }
                        });

                }
            }
        });
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }
}
