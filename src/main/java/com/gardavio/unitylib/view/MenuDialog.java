/*
 * Presents a side menu at the left edge of the screen, as wide as the w360 dimension and as tall
 * as the display. The constructor routes every item to this dialog's onClick and shows the stored
 * user name when Config reports a login. Items that are not yet available show a toast and leave
 * the menu open. The others start an activity and dismiss. The avatar and the name open the
 * profile screen when logged in and the login screen otherwise.
 */
package com.gardavio.unitylib.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.activity.AlbumActivity;
import com.gardavio.unitylib.activity.LoginActivity;
import com.gardavio.unitylib.activity.MessageActivity;
import com.gardavio.unitylib.activity.MineActivity;
import com.gardavio.unitylib.helper.Config;
import com.gardavio.xlib.util.ActivityHelper;
import com.gardavio.xlib.util.Logger;
import com.gardavio.xlib.util.StringUtil;

/**
 * Side menu shown at the left edge of the screen
 */
public class MenuDialog extends Dialog implements View.OnClickListener {

    private final Context context;

    public MenuDialog(Context context) {
        super(context, R.style.common_dialog_style);
        this.context = context;
        setContentView(R.layout.dialog_menu);
        // Sets the window's size and position before the slide animation style is applied to the
        // same window.
        applyWindowLayout(this);
        getWindow().setWindowAnimations(R.style.menu_style);

        findViewById(R.id.menu_shop).setOnClickListener(this);
        findViewById(R.id.menu_tip).setOnClickListener(this);
        findViewById(R.id.menu_history).setOnClickListener(this);
        findViewById(R.id.menu_setting).setOnClickListener(this);
        findViewById(R.id.menu_img).setOnClickListener(this);
        TextView name = findViewById(R.id.menu_name);
        name.setOnClickListener(this);

        Config config = Config.getInstance();
        String userName = config.getString("userName");
        // The name label keeps its layout text unless the login flag is set and a non-empty user
        // name is stored.
        if (config.getBoolean("isLogin") && !StringUtil.isEmpty(userName)) {
            name.setText(userName);
        }
    }

    private void applyWindowLayout(Dialog dialog){
        final Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        Display display = window.getWindowManager().getDefaultDisplay();
        // getDimension returns pixels for the current screen density, and the cast truncates the
        // fraction.
        layoutParams.width = (int) context.getResources().getDimension(R.dimen.w360);
        layoutParams.height = display.getHeight();
        layoutParams.gravity = Gravity.LEFT;
        window.setAttributes(layoutParams);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.menu_shop) {
            // The shop and setting items only show a toast and keep the menu open.
            Logger.toast(context, "暂未开放");

        } else if (v.getId() == R.id.menu_tip) {
            ActivityHelper.startActivity(context, MessageActivity.class);
            dismiss();
        } else if (v.getId() == R.id.menu_history) {
            Intent intent = new Intent(context, AlbumActivity.class);
            // Opens AlbumActivity with the extra "page" set to 2.
            intent.putExtra("page", 2);
            context.startActivity(intent);
            dismiss();
        } else if (v.getId() == R.id.menu_setting) {
            Logger.toast(context, "暂未开放");
        } else if (v.getId() == R.id.menu_img || v.getId() == R.id.menu_name) {
            // Login state is read again at click time, not taken from the constructor, so a login
            // made after the menu was built is respected.
            if (Config.getInstance().getBoolean("isLogin")) {
                ActivityHelper.startActivity(context, MineActivity.class);
            } else {
                ActivityHelper.startActivity(context, LoginActivity.class);
            }
            dismiss();
        }
    }
}
