/*
 * Shows a dropdown popup of project actions (edit, comment, watch, delete, share) below an anchor
 * view. All five items share the caller's listener, which tells them apart by view id. toggle
 * opens the popup if it is hidden and closes it if it is showing.
 */
package com.gardavio.unitylib.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.gardavio.unitylib.R;

public class ProjectMenuPopup extends PopupWindow {

    public ProjectMenuPopup(Context context, View.OnClickListener listener) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.menu_project, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable and outside-touchable lets a tap outside the popup, or the back key,
        // dismiss it.
        setFocusable(true);
        setOutsideTouchable(true);
        update();
        // On older Android versions a PopupWindow only reacts to outside touches when it has a
        // background. Making it transparent keeps the layout's own look.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        view.findViewById(R.id.menu_project_edit).setOnClickListener(listener);
        view.findViewById(R.id.menu_project_comment).setOnClickListener(listener);
        view.findViewById(R.id.menu_project_watch).setOnClickListener(listener);
        view.findViewById(R.id.menu_project_del).setOnClickListener(listener);
        view.findViewById(R.id.menu_project_share).setOnClickListener(listener);
    }

    public void toggle(View anchor) {
        if (!isShowing()) {
            // Drops down 30 pixels below the anchor's bottom edge, with left edges aligned.
            showAsDropDown(anchor, 0, 30);
        } else {
            dismiss();
        }
    }
}
