/*
 * Shows a two-page swiping screen under a tab bar, with the album fragment at page 0 and the
 * tutorial fragment at page 1. A tap on a tab reaches onTabSelected, which moves the pager. A
 * swipe goes back to the tab bar through TabLayoutOnPageChangeListener. The tabs added in onCreate
 * must stay in the same order as the adapter's positions.
 */
package com.gardavio.unitylib.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.fragment.GameLeanFragment;
import com.gardavio.unitylib.fragment.LocalGameFragment;

/**
 * 游戏全景
 */
public class GameActivity extends BaseActivity implements TabLayout.OnTabSelectedListener {

    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        setupActionBar("游戏全景");

        viewPager = (ViewPager) findViewById(R.id.game_view_pager);
        TabLayout barLayout = (TabLayout) findViewById(R.id.game_tab_bar);

        GamePagerAdapter pagerAdapter = new GamePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // The tabs are added by hand, not taken from the adapter, so the first tab maps to
        // position 0 and the second to position 1 in getItem.
        TabLayout.Tab tab = barLayout.newTab();
        tab.setText("游戏相册");
        barLayout.addTab(tab);

        tab = barLayout.newTab();
        tab.setText("拍摄教程");
        barLayout.addTab(tab);

        barLayout.setOnTabSelectedListener(this);
        viewPager.setOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(barLayout));
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Passing false jumps straight to the page with no scroll animation.
        viewPager.setCurrentItem(tab.getPosition(), false);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * A FragmentPagerAdapter keeps the fragments it makes in the fragment manager, so getItem runs
     * only when a position has no fragment there yet.
     */
    public static class GamePagerAdapter extends FragmentPagerAdapter {

        public GamePagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new LocalGameFragment();
                case 1:
                    return GameLeanFragment.newInstance("", "");
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab bar takes its text from the tabs set in onCreate, not from these titles;
            // position 1 gives "page1".
            return "page" + position;
        }

        @Override
        public int getCount() {
            // Must equal the number of tabs and the number of cases in getItem.
            return 2;
        }
    }
}
