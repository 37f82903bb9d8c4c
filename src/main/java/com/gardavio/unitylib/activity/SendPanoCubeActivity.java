/*
 * Receives a cube image path and name through the "path" and "name" extras and passes them to
 * WepanoInterface.resultPanoCube only when both are present. It finishes immediately in every case
 * and sets no layout.
 */
package com.gardavio.unitylib.activity;

import android.content.Intent;
import android.os.Bundle;

import com.gardavio.unitylib.unity.WepanoInterface;
import com.gardavio.xlib.util.Logger;

/**
 * 接收 Cube 图片的路径和名称，交给 {@link WepanoInterface} 处理。
 */
public class SendPanoCubeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent!=null) {
			String cubePath = intent.getStringExtra("path");
			String cubeName = intent.getStringExtra("name");
			if (cubePath!=null&&cubeName!=null) {
				Logger.log("path:"+cubePath+",name:"+cubeName);
				WepanoInterface.resultPanoCube(getApplicationContext(), cubePath, cubeName);
			}else {
				Logger.log("Cube图片信息有误");
			}
		}
		finish();
	}
	
}
