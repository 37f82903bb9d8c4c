/*
 * Shows a horizontal strip of a large image. Only the visible region is decoded with
 * BitmapRegionDecoder, then scaled to the view's height. setPath opens the decoder and reads the
 * image size. onMeasure sizes visibleRect in image pixels to the full image height and to the
 * width that fills the view at that scale. Two-finger drags shift the rect, report the shift to
 * OnMoveListener, and clamp it inside the image before redrawing. onDraw decodes the current rect
 * again on each draw.
 */
package com.gardavio.unitylib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;

public class LargeImageView extends View {
    /**
     * Kept in image pixel coordinates, not view coordinates.
     */
    private volatile Rect visibleRect = new Rect();
    private TwoFingerPanDetector gestureDetector;

    private int imageWidth,imageHeight;
    private BitmapRegionDecoder decoder;
    /**
     * RGB_565, shared by every instance, uses two bytes per pixel and has no alpha.
     */
    private static final BitmapFactory.Options decodeOptions;

    private OnMoveListener moveListener;

    public LargeImageView(Context context, AttributeSet attributeSet){
        super(context,attributeSet);
        initGestureDetector();
    }


    static{
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    public void setPath(String path){
        try {
            // onDraw draws nothing until a setPath has succeeded. On IOException the previous
            // decoder and size are kept; otherwise the previous decoder is recycled.
            BitmapRegionDecoder newDecoder = BitmapRegionDecoder.newInstance(path,false);
            if (decoder != null) {
                decoder.recycle();
            }
            decoder = newDecoder;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path,options);

            imageWidth = options.outWidth;
            imageHeight = options.outHeight;

            requestLayout();
            invalidate();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void initGestureDetector(){
        gestureDetector = new TwoFingerPanDetector(getContext(),new TwoFingerPanDetector.GestureListenerAdapter(){
            @Override
            public boolean onUpdate(TwoFingerPanDetector detector) {
                int deltaX = (int)detector.getDeltaX();

                // Panning happens only when the image is wider than the view, comparing image
                // pixels with view pixels.
                if (imageWidth>getWidth()) {
                    // The rect moves three times the finger delta, opposite to it: a delta of 10
                    // shifts the rect 30 pixels left.
                    visibleRect.offset(-deltaX * 3,0);

                    // A listener must be set before any pan reaches here. It receives the
                    // unclamped shift.
                    moveListener.onMove(-deltaX * 3,imageWidth);

                    clampVisibleRect();

                    invalidate();
                }

                return true;
            }
        });
    }

    private void clampVisibleRect(){
        Rect r = visibleRect;

        float rectWidth = (float)(r.right-r.left);

        // After onMeasure, bottom equals imageHeight, so windowWidth equals the rect's current
        // width. Example: a 1000-wide rect at 500..1500 in a 1200-wide image becomes 200..1200.
        int windowWidth = (int)(r.bottom/(float)imageHeight*rectWidth);
        if (r.right > imageWidth){
            r.right = imageWidth;
            r.left = imageWidth - windowWidth;
        }

        if (r.left < 0){
            r.left = 0;
            r.right = windowWidth;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        gestureDetector.handleTouch(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas){
        if (decoder == null) {
            return;
        }
        Bitmap bitmap = decoder.decodeRegion(visibleRect,decodeOptions);

        Matrix matrix = new Matrix();
        // Example: a 600-pixel-tall view and a 1200-pixel-tall region give a scale of 0.5.
        float scale = (float)getMeasuredHeight()/bitmap.getHeight();
        matrix.postScale(scale,scale);

        bitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);

        canvas.drawBitmap(bitmap,0f,0f,null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);

        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        // Each measure puts the rect back at the image's left edge, which drops any earlier pan.
        visibleRect.left = 0;
        visibleRect.top = 0;
        // Example: a 1080x600 view and an image 1200 tall give a scale of 0.5, so right = 1080 /
        // 0.5 = 2160.
        visibleRect.right = (int)(w/(((float)h/imageHeight)));
        visibleRect.bottom = imageHeight;
    }

    public void setOnMoveListener(OnMoveListener listener){
        moveListener = listener;
    }


    public interface OnMoveListener{
        public void onMove(int x,int maxX);
    }
}
