/*
 * Holds one handler and a FIFO queue of pending messages, so results produced before a handler
 * exists are kept and delivered later. enqueueInvoke always adds to the queue and then tries to
 * flush. setHandler flushes on registration, and clearHandler discards both the handler and
 * anything pending. Flushing dispatches by method name: Cutter and ResultThumbnail go to their
 * typed handler methods, and every other name goes to Invoke with its string data.
 */
package com.gardavio.unitylib.unity;

import com.gardavio.xlib.util.Logger;

import java.util.LinkedList;
import java.util.Queue;

public class WepanoProxy {

    private static WepanoHandler handler;
    private static Queue<invokeData> invokeQueue = new LinkedList<>();

    /**
     * 设置处理接口
     */
    public static void setHandler(WepanoHandler handler) {
        WepanoProxy.handler = handler;
        flushQueue();
    }

    /**
     * 获取处理接口
     */
    public static WepanoHandler getCivHandler() {
        return WepanoProxy.handler;
    }

    /**
     * 清除接口
     */
    public static void clearHandler() {
        WepanoProxy.handler = null;
        invokeQueue.clear();
    }

    /**
     * 入队列
     */
    public static void enqueueInvoke(invokeData invokeData) {
        invokeQueue.offer(invokeData);
        flushQueue();
    }

    /**
     * 出队列
     */
    private static void flushQueue() {
        // With no handler set, items stay queued until setHandler is called.
        if (handler == null) return;
        while (true) {
            // poll removes each item before dispatch, so an item whose handler call throws is not
            // retried, while later items remain queued.
            invokeData invoke = invokeQueue.poll();
            if (invoke == null) return;
            Logger.log("UnityInvoke", "执行了 " + invoke.method);
            if (invoke.method.equals("Cutter")) {
                // Needs at least four texture ids; paddingX and paddingY are passed as paddingLeft
                // and paddingTop.
                handler.ResultTextures(invoke.textures[0], invoke.textures[1], invoke.textures[2], invoke.textures[3], invoke.verticalFlip, invoke.imageWidth, invoke.imageHeight, invoke.paddingX, invoke.paddingY);
            } else if (invoke.method.equals("ResultThumbnail")) {
                handler.ResultThumbnail(invoke.thumbnailPath, invoke.textureId, invoke.verticalFlip, invoke.imageWidth, invoke.imageHeight);
            } else {
                Logger.log("UnityInvoke", "参数 " + invoke.data);
                handler.Invoke(invoke.method, invoke.data);
            }
        }
    }


    public static class invokeData {
        public String method, data;

        /**
         * These fields are set only by createCutter and resultThumbnail and read only in
         * flushQueue; plain create leaves them at their defaults.
         */
        int[] textures;
        boolean verticalFlip;
        int imageWidth;
        int imageHeight;
        int paddingX;
        int paddingY;
        String thumbnailPath;
        int textureId;

        public static invokeData create(String method, String data) {
            invokeData invoke = new invokeData();
            invoke.method = method;
            invoke.data = data;
            return invoke;
        }

        public static invokeData createCutter(int[] textures, boolean verticalFlip, int imageWidth, int imageHeight, int paddingX, int paddingY) {
            invokeData invoke = new invokeData();
            invoke.method = "Cutter";
            // Stores the caller's array itself, so changes made to it before delivery show up in
            // ResultTextures.
            invoke.textures = textures;
            invoke.verticalFlip = verticalFlip;
            invoke.imageWidth = imageWidth;
            invoke.imageHeight = imageHeight;
            invoke.paddingX = paddingX;
            invoke.paddingY = paddingY;
            return invoke;
        }

        public static invokeData resultThumbnail(String thumbnailPath, int textureId, boolean verticalFlip, int imageWidth, int imageHeight) {
            invokeData invoke = new invokeData();
            invoke.method = "ResultThumbnail";
            invoke.thumbnailPath = thumbnailPath;
            invoke.textureId = textureId;
            invoke.verticalFlip = verticalFlip;
            invoke.imageWidth = imageWidth;
            invoke.imageHeight = imageHeight;
            return invoke;
        }

    }

}
