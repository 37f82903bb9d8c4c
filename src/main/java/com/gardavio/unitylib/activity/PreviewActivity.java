/*
 * Pages through a list of image paths one at a time and lets the user mark indices as selected.
 * onCreate reads the paths, the start index, the checked state and the selection list from the
 * intent. updateView redraws the counter, the arrows, the checkbox and both image views for the
 * current index, and the checkbox listener adds or removes that index from selectedList. finish is
 * reached from the back key, the back icon or the ok icon. It returns the index, the checked
 * state, whether ok was pressed and the list, then frees the bitmaps and the xUtils image caches.
 */
package com.gardavio.unitylib.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.helper.Config;
import com.gardavio.unitylib.helper.ImageUtils;

import java.io.Serializable;
import java.util.List;

import org.xutils.image.ImageOptions;
import org.xutils.x;

import uk.co.senab.photoview.PhotoView;

/**
 * 预览界面
 */
public class PreviewActivity extends BaseActivity implements View.OnClickListener{

    private View squareView;
    private TextView lastText, numText, nextText;
    private CheckBox checkBox;
    private ImageView fullImage;
    private PhotoView photoView;
    /**
     * index stays within 0..paths.length-1 because the arrow at each end is hidden.
     */
    private String[] paths;
    /**
     * The scaled bitmap shown in fullImage; it is replaced on each updateView and recycled in
     * finish.
     */
    private Bitmap bitmap;
    private List<Integer> selectedList;
    private int index;
    /**
     * Only the ok icon sets this, so the back icon and the back key return false.
     */
    private boolean openUnity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        Intent intent = getIntent();
        paths = intent.getStringArrayExtra("path");
        index = intent.getIntExtra("index", 0);
        boolean isChecked = intent.getBooleanExtra("isChecked", false);
        // Changed in place as the checkbox toggles; finish hands the checked indices back.
        selectedList = (List<Integer>) intent.getSerializableExtra("list");
        initViews();
        updateView();
        // This runs after updateView, so the checked state passed in wins over
        // selectedList.contains, and because the listener is already attached it also adds or
        // removes index in the list.
        checkBox.setChecked(isChecked);
        loadImage(paths[index]);
    }

    private void initViews() {
        fullImage = (ImageView) findViewById(R.id.preview_full);
        squareView = findViewById(R.id.preview_square);
        lastText = (TextView) findViewById(R.id.preview_last);
        numText = (TextView) findViewById(R.id.preview_num);
        nextText = (TextView) findViewById(R.id.preview_next);
        checkBox = (CheckBox) findViewById(R.id.preview_checkbox);
        ImageView backView = (ImageView) findViewById(R.id.preview_back);
        ImageView okView = (ImageView) findViewById(R.id.preview_ok);
        backView.setOnClickListener(this);
        okView.setOnClickListener(this);
        lastText.setOnClickListener(this);
        nextText.setOnClickListener(this);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The contains check keeps the same index from being added twice.
                    if (!selectedList.contains(index)) {
                        selectedList.add(index);
                    }
                } else {
                    // The cast makes remove(Object) delete the value: with index 2 and list [5, 2]
                    // the result is [5], not removal of the item at position 2.
                    selectedList.remove((Integer) index);
                }
            }
        });
    }

    private void loadImage(String path) {
        ImageOptions options = new ImageOptions.Builder()
                .setCrop(false)
                .setConfig(Bitmap.Config.RGB_565)
                .setAutoRotate(true)
                .build();
        photoView = (PhotoView) findViewById(R.id.preview_img);
        x.image().bind(photoView, path, options);
    }

    private void updateView() {
        // The counter is 1-based, so index 0 of 5 paths reads "1/5".
        numText.setText(index + 1 + "/" + paths.length);
        if (index == 0) {
            lastText.setVisibility(View.GONE);
        } else {
            lastText.setVisibility(View.VISIBLE);
        }
        if (index == paths.length - 1) {
            nextText.setVisibility(View.GONE);
        } else {
            nextText.setVisibility(View.VISIBLE);
        }
        loadImage(paths[index]);
        // Setting the checkbox here fires the listener, which only re-adds or re-removes the same
        // index.
        checkBox.setChecked(selectedList.contains(index));
        int width = Config.getInstance().getInt("deviceWidth");
        // The bitmap is scaled to the deviceWidth stored in Config.
        bitmap = ImageUtils.loadScaledBitmap(paths[index], width, 0);
        fullImage.setImageBitmap(bitmap);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) squareView.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        squareView.requestLayout();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.preview_last) {
            // No bounds check is needed because the "last" arrow is hidden at index 0 and the
            // "next" arrow at the final index.
            index--;
            updateView();
        } else if (id == R.id.preview_next) {
            index++;
            updateView();
        } else if (id == R.id.preview_back) {
            finish();
        } else if (id == R.id.preview_ok) {
            openUnity = true;
            finish();
        }
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("index", index);
        intent.putExtra("isChecked", checkBox.isChecked());
        intent.putExtra("isOpenUnity", openUnity);
        intent.putExtra("list", (Serializable) selectedList);
        // The result is set before super.finish so it is delivered to the caller.
        setResult(RESULT_OK, intent);
        // The full image lets go of the bitmap before it is recycled, so no redraw uses it.
        fullImage.setImageBitmap(null);
        if (bitmap != null) {
            bitmap.recycle();
        }
        // The drawing cache is destroyed only if it exists and has not already been recycled.
        if (photoView.getDrawingCache() != null && !photoView.getDrawingCache().isRecycled()) {
            photoView.destroyDrawingCache();
        }
        if (photoView.getVisibleRectangleBitmap() != null && !photoView.getVisibleRectangleBitmap().isRecycled()) {
            photoView.getVisibleRectangleBitmap().recycle();
        }
        photoView.setImageBitmap(null);
        // These clear the xUtils memory and disk image caches for every image loaded through
        // x.image, not only the ones on this screen.
        x.image().clearMemCache();
        x.image().clearCacheFiles();
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through finish so the result and the bitmap cleanup match the back icon.
        finish();
    }
}
