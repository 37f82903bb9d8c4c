/*
 * Draws a round record button: a white disc, with an arc stroke around it that grows clockwise
 * from the top as progress rises. Progress runs from 0 to maxTime/100; with the default maxTime of
 * 15000 that is 0 to 150, so progress 75 draws a half circle. At exactly the end value no arc is
 * drawn, and the end listener fires once per setProgress. setCancel draws a full white ring for
 * one frame.
 */
package com.gardavio.unitylib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class VideoProgressBar extends View {
    private Paint progressPaint;
    private Paint circlePaint;
    private RectF arcBounds;	//圆弧体
    private int viewHeight,viewWidth;
    private OnProgressEndListener endListener;
    private int maxTime;                               //最大录制时间
    private int progress;                              //当前进度
    private boolean cancelled = false;                            //是否取消
    private boolean endReported = false;                          //结束回调是否已触发

    public VideoProgressBar(Context context) {
        this(context, null);
    }

    public VideoProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints(){
        progressPaint = new Paint();
        circlePaint = new Paint();
        arcBounds = new RectF();
    }

    public void setMaxTime(int maxTime){
        this.maxTime = maxTime;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewWidth  = this.getWidth();
        viewHeight = this.getHeight();
        // Uses the shorter side, so the circle sits in the top-left square and is centred at
        // (viewWidth/2, viewWidth/2).
        if(viewWidth!=viewHeight){
            viewWidth =viewHeight= Math.min(viewWidth,viewHeight);
        }

        int padding = 5;
        //画进度条
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeWidth(10);
        progressPaint.setStyle(Paint.Style.STROKE);
        // Insets the arc by the padding plus a small margin so the 10-pixel stroke stays inside
        // the view.
        arcBounds.left=padding+0.8f;
        arcBounds.top=padding+0.8f;
        arcBounds.right=viewWidth-padding-1.5f;
        arcBounds.bottom=viewHeight-padding-1.5f;
        //画圆
        circlePaint.setAntiAlias(true);
        circlePaint.setStrokeWidth(10);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(Color.parseColor("#FFFFFF"));
        canvas.drawCircle(viewWidth/2, viewWidth/2,viewWidth/2-0.5f, circlePaint);

        if(cancelled){
            progressPaint.setColor(Color.parseColor("#FFFFFF"));
            canvas.drawArc(arcBounds,-90, 360, false, progressPaint);
            // Cleared after one draw, so the next invalidate shows the progress again.
            cancelled = false;
        }else {
            if(maxTime==0){
                maxTime = 15*1000;
            }
            // maxTime 0 is replaced with 15000 on the first draw, giving an endProgress of 150.
            int endProgress = maxTime/100;
            if(progress>0&&progress<endProgress){
                progressPaint.setColor(Color.parseColor("#2C2C2C"));
                canvas.drawArc(arcBounds,-90,360*((float)progress/endProgress), false, progressPaint);//绘制灰色不完整圆弧,arcBounds
            }else if(progress==0){			//起始点状态
                progressPaint.setColor(Color.parseColor("#FFFFFF"));
                canvas.drawArc(arcBounds,-90, 360, false, progressPaint);
            }else if(progress==endProgress&&!endReported){	//结束点状态，每次setProgress只回调一次
                endReported = true;
                if(endListener!=null)
                    endListener.onProgressEnd();
            }
        }
    }

    public void setProgress(int progress){
        this.progress = progress;
        // Re-arms the end callback even when the same value is set again.
        this.endReported = false;
        this.invalidate();
    }

    public void setCancel(boolean cancel){
        this.cancelled = cancel;
        this.invalidate();
    }

    public void setOnProgressEndListener(OnProgressEndListener listener){
        endListener = listener;
    }

    public interface OnProgressEndListener{
        public void onProgressEnd();
    }
}
