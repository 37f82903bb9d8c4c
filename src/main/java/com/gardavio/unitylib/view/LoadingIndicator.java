/*
 * Overlays a large indeterminate spinner, centered on the activity's android.R.id.content
 * FrameLayout. The constructor shows it at once. Each show call builds and adds a fresh
 * ProgressBar, and hide removes only the most recent one. Calling show twice without hide leaves
 * the earlier bar in the layout.
 */
package com.gardavio.unitylib.view;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.gardavio.unitylib.R;

/**
 * Shows a large progress bar centered over the activity's content view.
 */
public class LoadingIndicator {

    private ProgressBar progressBar;
    private Activity activity;

    public LoadingIndicator(Activity activity) {
        this.activity = activity;
        // The indicator is visible as soon as it is constructed.
        show();
    }

    public void show() {
        progressBar = createProgressBar(activity, null);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hide() {
        FrameLayout layout = (FrameLayout) activity.findViewById(android.R.id.content);
        progressBar.setVisibility(View.GONE);
        // Removing the view, not just hiding it, stops the content frame from collecting bars over
        // repeated show/hide cycles.
        layout.removeView(progressBar);
    }

    private static ProgressBar createProgressBar(Activity activity, Drawable icon) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;

        ProgressBar pb = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
        // Starts hidden; show makes it visible after it has been added to the content frame.
        pb.setVisibility(View.GONE);
        pb.setIndeterminateDrawable(ContextCompat.getDrawable(activity, R.drawable.civ_loading));
        pb.setLayoutParams(layoutParams);
        // A non-null icon replaces the default civ_loading drawable set above; show always passes
        // null, so the default is used.
        if (icon != null) {
            pb.setIndeterminateDrawable(icon);
        }
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(pb);
        return pb;
    }
}
