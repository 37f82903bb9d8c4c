/*
 * Backs a ViewPager with a fixed list of prebuilt views. A page is added to the container when
 * asked for and removed when released.
 */
package com.gardavio.unitylib.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of ready views; a tap on any page goes to the click listener.
 */
public class PreviewPagerAdapter extends PagerAdapter {

    private final List<View> pages;
    private final View.OnClickListener listener;

    public PreviewPagerAdapter(List<View> pages, View.OnClickListener listener) {
        this.pages = pages;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page is its own key object, because instantiateItem returns the view itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = pages.get(position);
        // The same listener goes on every page, so it receives the tapped View and not its index.
        page.setOnClickListener(listener);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view. The list still holds it, so the page can be added again later.
        container.removeView((View) object);
    }
}
