package com.meldavex.wepano.stitch;

import android.app.Activity;

import com.meldavex.wepano.core.util.Callback;
import com.meldavex.wepano.core.util.IntCallback;

/**
 * 一个拼接器接口。
 */
public interface Stitcher {
    /**
     * 初始化拼接器
     * @param activity 当前正在显示进度条的Activity
     * @param imageWidth 每张照片的宽度
     * @param imageHeight 每张照片的高度
     * @param imageZoomFactor 缩放比例
     * @param imageViewAngle 每张照片的视野角度
     * @return 是否初始化成功
     */
    boolean initialize(Activity activity, int imageWidth, int imageHeight, float imageZoomFactor, float imageViewAngle);

    /**
     * 拼接一个新的全景照片合辑
     * @param session 全景照片
     * @param progressCallback 拼接进度回调
     * @param completionCallback 拼接完成回调
     */
    boolean stitch(StitchSession session, IntCallback progressCallback, Callback<StitchSession> completionCallback);
}
