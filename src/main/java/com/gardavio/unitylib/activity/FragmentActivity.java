package com.gardavio.unitylib.activity;

import android.os.Bundle;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.fragment.GameLeanFragment;

/**
 * Shows one fragment, named by the "name" extra: "GameTutorialFragment" is the game panorama
 * tutorial (GameLeanFragment). Any other name closes the screen.
 */
public class FragmentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        if (!"GameTutorialFragment".equals(getIntent().getStringExtra("name"))) {
            finish();
            return;
        }
        setupActionBar("拍摄教程");
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new GameLeanFragment()).commit();
        }
    }
}
