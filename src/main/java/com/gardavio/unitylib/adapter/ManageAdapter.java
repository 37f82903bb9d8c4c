/*
 * Shows PanoInfo entries in item_pano rows and keeps a selection of positions alongside them.
 * editMode, set from outside, only decides whether each row's checkbox is visible; the checked
 * state comes from the selection. The selection changes only through setSelected, toggleSelected
 * and clearSelection, and none of these refresh rows, so a change appears only after the adapter
 * is notified. Positions, not items, are stored, so getSelectedPaths maps them through the current
 * list.
 */
package com.gardavio.unitylib.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.cache.ImageLoader;
import com.gardavio.unitylib.model.PanoInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of local panoramas with a selection. Taps and long taps go to the listener; in edit mode
 * each item shows whether it is selected.
 */
public class ManageAdapter extends RecyclerView.Adapter<ManageAdapter.Holder> {

    public interface ManageListener {
        void onItemClick(int position, PanoInfo panoInfo);

        boolean onItemLongClick(int position, PanoInfo panoInfo);
    }

    /**
     * Public and not tied to the rows: a change shows only after the next rebind.
     */
    public boolean editMode = false;

    private final Context context;
    private final List<PanoInfo> panos;
    private final ManageListener listener;
    /** Selected positions, in the order they were selected. */
    private final List<Integer> selected = new ArrayList<>();

    public ManageAdapter(Context context, List<PanoInfo> panos, ManageListener listener) {
        this.context = context;
        this.panos = panos;
        this.listener = listener;
    }

    public void setSelected(int position, boolean isSelected) {
        // The cast to Integer makes remove drop the value rather than the element at that index.
        // Removing first keeps each position at most once, and selecting it again moves it to the
        // end.
        selected.remove((Integer) position);
        if (isSelected) {
            selected.add(position);
        }
    }

    public void toggleSelected(int position) {
        // Flips by membership: if position 3 is absent it becomes selected, and if present it
        // becomes unselected.
        setSelected(position, !selected.contains(position));
    }

    public void clearSelection() {
        selected.clear();
    }

    public List<Integer> getSelectedPositions() {
        // Returns a copy, so callers cannot change the selection through it.
        return new ArrayList<>(selected);
    }

    public String[] getSelectedPaths() {
        String[] paths = new String[selected.size()];
        for (int i = 0; i < paths.length; i++) {
            // Paths follow selection order: selecting 5 and then 2 puts the path of item 5 first.
            paths[i] = panos.get(selected.get(i)).getPath();
        }
        return paths;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_pano, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        final PanoInfo pano = panos.get(position);
        ImageLoader.loadImage(holder.image, pano.getPath());
        holder.check.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // The checked state is set even while the box is hidden, so turning editMode on shows the
        // current selection after a rebind.
        holder.check.setChecked(selected.contains(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(position, pano);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The listener's return value tells the view whether the long tap was consumed.
                return listener.onItemLongClick(position, pano);
            }
        });
    }

    @Override
    public int getItemCount() {
        return panos.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final CheckBox check;

        Holder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.pano_item_image);
            check = (CheckBox) view.findViewById(R.id.pano_item_check);
        }
    }
}
