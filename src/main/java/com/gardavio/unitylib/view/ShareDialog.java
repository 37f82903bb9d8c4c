/*
 * Shows a full-width share sheet at the bottom of the screen and reports which target the user
 * tapped. Each of the five buttons calls the caller's ShareListener with a fixed target name:
 * "QQ", "Weibo", "QZone", "Weixin" or "Moments". The dialog does not dismiss itself after a tap,
 * so the caller decides when to close it.
 */
package com.gardavio.unitylib.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.gardavio.unitylib.R;

/**
 * share dialog
 */
public class ShareDialog extends Dialog {

    private final Context context;

    public ShareDialog(Context context, final ShareListener listener) {
        super(context, R.style.common_dialog_style);
        this.context = context;
        setContentView(R.layout.dialog_share);
        setBottomLayout(this);
        // The enter and exit animation is set after the bottom layout, and both act on the same
        // window.
        getWindow().setWindowAnimations(R.style.audio_style);
        TextView shareText = findViewById(R.id.share_text);
        // setFlags replaces all existing paint flags, so underline is turned on and any other
        // flags, such as anti-aliasing, are cleared.
        shareText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        findViewById(R.id.share_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each anonymous handler captures listener, so it must be non-null by the time a
                // button is tapped.
                listener.onShare("QQ");
            }
        });
        findViewById(R.id.share_weibo).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onShare("Weibo");
                    }
                });
        findViewById(R.id.share_qzone).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onShare("QZone");
                    }
                });
        findViewById(R.id.share_weixin).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onShare("Weixin");
                    }
                });
        findViewById(R.id.share_moments).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onShare("Moments");
                    }
                });
    }

    private void setBottomLayout(Dialog dialog) {
        final Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        Display display = window.getWindowManager().getDefaultDisplay();
        // 宽度与屏幕宽相同
        layoutParams.width = display.getWidth();
        // Only the width and gravity change; the height is left as it is, so the sheet sits
        // against the bottom edge.
        layoutParams.gravity = Gravity.BOTTOM;
        window.setAttributes(layoutParams);
    }

    public interface ShareListener {
        /**
         * to is one of the five fixed target names passed by the buttons in the constructor.
         */
        void onShare(String to);
    }
}
