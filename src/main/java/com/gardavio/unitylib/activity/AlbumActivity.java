/*
 * Shows a three-tab album (local panoramas, game panoramas, cloud projects) on a ViewPager whose
 * pages come from AlbumPagerAdapter. Tabs and pages stay in step both ways: a tab tap moves the
 * pager, and the page listener updates currentTab, the tab indicator and the floating button. The
 * isFromChoose extra sets from, which hides the floating button and skips the draft check; the
 * page extra picks the start page. Back presses, tab changes and the choose bar's back button all
 * go to the fragment given to setSelectedFragment, and intoChooseMode and quitChooseMode swap the
 * tab bar for a choose bar.
 */
package com.gardavio.unitylib.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.fragment.BaseFragment;
import com.gardavio.unitylib.fragment.CloudProjectsFragment;
import com.gardavio.unitylib.fragment.LocalGameFragment;
import com.gardavio.unitylib.fragment.LocalPanoFragment;
import com.gardavio.unitylib.unity.WepanoInterface;
import com.gardavio.xlib.util.ActivityHelper;
import com.gardavio.xlib.util.Logger;

import java.io.File;

public class AlbumActivity extends BaseActivity implements TabLayout.OnTabSelectedListener, View.OnClickListener, BaseFragment.FragmentHandler {

    private ImageView backButton;
    private FloatingActionButton floatButton;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private View chooseBar;
    private TextView chooseBarText;
    private ImageView chooseBarDelete;
    private ImageView chooseBarEdit;
    private ImageView chooseBarBack;

    /**
     * Index of the page last reported by the page listener; onClick uses it to decide what the
     * floating button does.
     */
    private int currentTab = 0;
    /**
     * Either FromHome or FromChoose, set once in onCreate from the intent.
     */
    public int from;
    public static final int FromHome = 0;
    public static final int FromChoose = 1;
    /**
     * Null until setSelectedFragment is called, so every use checks for null.
     */
    private BaseFragment selectedFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_pano);

        initViews();

        // A missing intent or a missing isFromChoose extra both count as FromHome.
        if (getIntent() != null && getIntent().getBooleanExtra("isFromChoose", false)) {
            from = FromChoose;
        } else {
            from = FromHome;
        }

        // The draft prompt is offered only when the album is opened from home, not when it is used
        // to choose.
        if (from == FromHome) {
            //检测草稿
            checkDraft();
        }

        AlbumPagerAdapter pagerAdapter = new
                AlbumPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText("全景摄影");
        tabLayout.addTab(tab);

        tab = tabLayout.newTab();
        tab.setText("游戏全景");
        tabLayout.addTab(tab);

        tab = tabLayout.newTab();
        tab.setText("云端作品");
        tabLayout.addTab(tab);

        // Tab taps move the pager through onTabSelected; swipes move the tab indicator through the
        // page listener below.
        tabLayout.setOnTabSelectedListener(this);

        // Besides the superclass's tab syncing, records the page and sets the floating button: its
        // own icon on pages 0 and 1, hidden on page 2, and hidden on every page when from is
        // FromChoose.
        TabLayout.TabLayoutOnPageChangeListener onPageListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                currentTab = position;
                floatButton.setVisibility(View.VISIBLE);
                switch (position) {
                    case 0:
                        floatButton.setImageResource(R.drawable.fab_local);
                        break;
                    case 1:
                        floatButton.setImageResource(R.drawable.fab_game);
                        break;
                    case 2:
                        floatButton.setImageResource(R.drawable.fab_cloud);
                        floatButton.setVisibility(View.GONE);
                        break;
                }
                if (from == FromChoose) {
                    floatButton.setVisibility(View.GONE);
                }
            }
        };
        viewPager.setOnPageChangeListener(onPageListener);
        // A limit of 3 covers both other pages, so all three fragments stay alive while swiping.
        viewPager.setOffscreenPageLimit(3);

        if (getIntent() != null) {
            // The page extra defaults to 0; for example page 2 opens on the cloud projects tab.
            int page = getIntent().getIntExtra("page", 0);
            viewPager.setCurrentItem(page);
        }
        // Setting the page it already shows calls no listener, so the first page is set up here.
        onPageListener.onPageSelected(viewPager.getCurrentItem());
    }

    //初始化控件
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.choose_pano_back);
        floatButton = (FloatingActionButton) findViewById(R.id.choose_pano_float_btn);
        ImageView qrCodeButton = (ImageView) findViewById(R.id.choose_pano_qr_code);
        TextView titleText = (TextView) findViewById(R.id.album_title);

        viewPager = (ViewPager) findViewById(R.id.choose_pano_view_pager);
        tabLayout = (TabLayout) findViewById(R.id.choose_pano_tab_bar);

        backButton.setOnClickListener(this);
        floatButton.setOnClickListener(this);
        qrCodeButton.setOnClickListener(this);

        titleText.getPaint().setFakeBoldText(true);

        chooseBar = findViewById(R.id.album_choose_bar);
        chooseBarText = (TextView) findViewById(R.id.album_choose_bar_text);
        chooseBarEdit = (ImageView) findViewById(R.id.album_choose_bar_edit);
        chooseBarDelete = (ImageView) findViewById(R.id.album_choose_bar_del);
        chooseBarBack = (ImageView) findViewById(R.id.album_choose_bar_back);

        chooseBarBack.setOnClickListener(this);
    }

    //检查是否有暂存的草稿
    private void checkDraft() {
        // The draft is one fixed file under external storage; the dialog appears only if that file
        // exists.
        File file = new File(Environment.getExternalStorageDirectory(), "MELDAVEX/Presenter/Deposit.vrproj");
        if (file.exists()) {
            Logger.showDialog(context, "恢复项目", "您还有未完成的作品正在暂存中。是否继续编辑？", "确定", "取消", new Logger.DialogListener() {
                @Override
                public void onPositiveButtonClick(DialogInterface dialog, int which) {
                    // Resuming opens MainActivity, asks WepanoInterface to resume with the single
                    // argument "Resume", then closes the album.
                    Intent intent = new Intent(context, MainActivity.class);
                    startActivity(intent);
                    WepanoInterface.onPanoItemClick(context, new String[]{"Resume"});
                    finish();
                }

                @Override
                public void onNegativeButtonClick(DialogInterface dialog, int which) {
                    //nothing to do
                }

                @Override
                public void onNeutralButtonClick(DialogInterface dialog, int which) {

                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.choose_pano_back) {//返回按钮
            finish();
        } else if (id == R.id.choose_pano_float_btn) {//浮动按钮
            // Page 0 picks a photo through WepanoInterface (its result comes back through
            // onActivityResult), page 1 opens the game tutorial inside FragmentActivity, and page
            // 2 does nothing since its button is hidden.
            switch (currentTab) {
                case 0:
                    WepanoInterface.choosePhotoAndReturnPano(this);
                    break;
                case 1:
                    Intent intent = new Intent(context, FragmentActivity.class);
                    intent.putExtra("name", "GameTutorialFragment");
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        } else if (id == R.id.choose_pano_qr_code) {//二维码扫描
            ActivityHelper.startActivity(context, ZXingActivity.class);
        } else if (id == R.id.album_choose_bar_back) {
            // The return value is ignored; the fragment is only given the chance to react.
            if (selectedFragment != null)
                selectedFragment.isBackHandled();
        }
    }


    /**
     * Calls while already in choose mode are ignored, so the first listener stays attached to edit
     * and delete.
     */
    public void intoChooseMode(View.OnClickListener listener) {
        if (!isChooseMode) {
            chooseBar.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.GONE);
            isChooseMode = true;

            chooseBarEdit.setOnClickListener(listener);
            chooseBarDelete.setOnClickListener(listener);
        }
    }

    public void quitChooseMode() {
        // The edit and delete listeners stay attached; only visibility and the flag are reset.
        if (isChooseMode) {
            chooseBar.setVisibility(View.GONE);
            tabLayout.setVisibility(View.VISIBLE);
            isChooseMode = false;
        }
    }



    public void updateChooseText(String text) {
        chooseBarText.setText(text);
    }

    /**
     * Public so other code can read the mode; intoChooseMode and quitChooseMode are the only
     * methods here that change it.
     */
    public boolean isChooseMode = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to WepanoInterface, such as the photo chosen from page 0's
        // floating button.
        WepanoInterface.onActivityResult(requestCode, resultCode, data, this);
    }

    @Override
    public void onBackPressed() {

        // The fragment consumes back when isBackHandled returns true; otherwise, or with no
        // fragment, the default back behaviour runs.
        if (selectedFragment != null) {
            if (!selectedFragment.isBackHandled()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Jumps without scroll animation; the page listener still fires on a change and updates
        // the floating button.
        viewPager.setCurrentItem(tab.getPosition(), false);
        if (selectedFragment != null)
            selectedFragment.isBackHandled();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void setSelectedFragment(BaseFragment selectedFragment) {
        this.selectedFragment = selectedFragment;
    }

    /**
     * Static, so it holds no reference to the activity; positions 0 to 2 map to the three tabs
     * added in onCreate.
     */
    public static class AlbumPagerAdapter extends FragmentPagerAdapter {

        public AlbumPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f;
            // getCount returns 3, so the default branch is reached only for positions outside 0 to
            // 2.
            switch (position) {
                case 0:
                    f = new LocalPanoFragment();
                    break;
                case 1:
                    f = new LocalGameFragment();
                    break;
                case 2:
                    f = new CloudProjectsFragment();
                    break;
                default:
                    f = new LocalPanoFragment();
            }
            return f;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

}
