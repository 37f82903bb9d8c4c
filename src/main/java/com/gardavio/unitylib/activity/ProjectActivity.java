/*
 * Shows one project, passed as the "project" Intent extra, in a web view and offers a popup menu
 * for changing its visibility, deleting it and sharing it. onCreate reads the ProjectInfo and
 * loads the address from project.getId() with the stored token and authCode as request headers. It
 * also builds the popup around menuClickListener. Visibility changes and deletion both send the
 * project name and a status code (0 public, 1 private, 2 delete) through ApiService.updateContents
 * off the main thread, then check the parsed count. A successful delete hands the name back to the
 * caller, and the web view is destroyed in onDestroy.
 */
package com.gardavio.unitylib.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.gardavio.unitylib.R;
import com.gardavio.unitylib.helper.Config;
import com.gardavio.unitylib.helper.ShareHelper;
import com.gardavio.unitylib.model.ProjectInfo;
import com.gardavio.unitylib.net.ApiService;
import com.gardavio.unitylib.net.ResponseParser;
import com.gardavio.unitylib.task.StringTask;
import com.gardavio.unitylib.view.ProjectMenuPopup;
import com.gardavio.xlib.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class ProjectActivity extends BaseActivity implements View.OnClickListener {

	private WebView webView;
	/**
	 * Set once in onCreate from the Intent. Its name is the key sent to the API, and its status is
	 * changed in place only after a successful visibility update.
	 */
	private ProjectInfo project;
	/**
	 * Created in onCreate. The menu button and the hardware menu key both toggle it, and
	 * menuClickListener dismisses it after handling any item.
	 */
	private ProjectMenuPopup popupMenu;

	// 菜单项点击动作
	private View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dispatches on the clicked menu item id. Whichever branch runs, the popup is
			// dismissed at the end of this method.
			if (v.getId() == R.id.menu_project_edit) { // 编辑作品
				Logger.toast(context, "暂未开放");
			} else if (v.getId() == R.id.menu_project_comment) { // 作品评论
				Logger.toast(context, "暂未开放");
			} else if (v.getId() == R.id.menu_project_watch) { // 设置公开私密
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				View dialogView = LayoutInflater.from(context).inflate(
						R.layout.dialog_choose_looked_status, null);
				builder.setView(dialogView);

				// The radio matching the current status starts checked (0 public, 1 private), and
				// any other status leaves none checked.
				final RadioGroup group = (RadioGroup) dialogView
						.findViewById(R.id.status_group);
				final RadioButton publicRadio = (RadioButton) dialogView
						.findViewById(R.id.status_public);
				final RadioButton privateRadio = (RadioButton) dialogView
						.findViewById(R.id.status_private);

				// 默认选中的选项
				if (project.getStatus() == 0) {
					group.check(publicRadio.getId());
				} else if (project.getStatus() == 1) {
					group.check(privateRadio.getId());
				}

				final AlertDialog dialog = builder.create();
				// The listener is attached only after the preselection, so checking the current
				// status does not send a request. Each later change sends one at once.
				group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// The public radio maps to 0 and the private radio to 1. Any other checked
						// id falls back to 0.
						final int status;
						if (checkedId == publicRadio.getId()) {
							status = 0;
						} else if (checkedId == privateRadio.getId()) {
							status = 1;
						} else {
							status = 0;
						}

						StringTask task = new StringTask(
								new StringTask.TaskListener() {
									@Override
									public void onTaskFinished(String jsonResult) {
										try {
											// A parsed count of 1 means success, and only then is
											// the local status updated. A failed request keeps the
											// old status, so the next dialog preselects it again.
											int result = ResponseParser
													.parseCount(jsonResult);
											if (result == 1) {
												Logger.toast(context, "作品名称修改成功！");
												project.setStatus(status);
											} else {
												Logger.toast(context,
														"作品名称修改失败，可能遇到网络问题……");
											}
										} catch (ResponseParser.ApiException e) {
											ResponseParser.showError(context,
													e);
										}
									}
								}) {
							@Override
							protected String runTask(String... params) {
								// Runs in the background with the status captured from the
								// enclosing listener. The project name identifies which project to
								// change.
								return ApiService.updateContents(
										new String[] { project.getName() },
										status);
							}
						};
						task.execute();
						// Closed right after the task starts, so the outcome appears as a toast
						// after the dialog is gone.
						dialog.dismiss();
					}
				});
				dialog.show();
			} else if (v.getId() == R.id.menu_project_del) { // 删除作品
				// The delete request starts only from the positive button. The neutral and
				// negative handlers are empty, so cancelling leaves the project untouched.
				Logger.showDialog(context, "确认删除", "是否确认删除？云视界会员可在【回收站】中找回过去 14 天内删除的作品。", "确定", "取消", new Logger.DialogListener() {
					@Override
					public void onPositiveButtonClick(DialogInterface dialog, int which) {
						// 删除动作
						new AsyncTask<Void, Void, String>() {
							@Override
							protected String doInBackground(Void... params) {
								return doDelete(params);
							}
							
							protected void onPostExecute(String result) {
								onDeleteResult(result);
							}
							
							protected String doDelete(Void... params) {
								// Deletion reuses the visibility call with status 2.
								return ApiService.updateContents(
										new String[] { project.getName() }, 2);
							}

							// 删除结果
							protected void onDeleteResult(String result) {
								try {
									int resultCount = ResponseParser
											.parseCount(result);
									// On a count of 1 the activity finishes and returns the
									// project name. On any other count it stays open with a toast.
									if (resultCount == 1) {
										Logger.toast(context, "云端作品删除成功！");
										returnWithId();
									} else {
										Logger.toast(context,
												"云端作品删除失败，可能遇到连接问题……");
									}
								} catch (ResponseParser.ApiException e) {
									ResponseParser.showError(context, e);
								}
							}
						}.execute();
						
					}
					
					@Override
					public void onNeutralButtonClick(DialogInterface dialog, int which) {
						
					}
					
					@Override
					public void onNegativeButtonClick(DialogInterface dialog, int which) {
						
					}
				});
			} else if (v.getId() == R.id.menu_project_share) { // 分享
				// A status of 1 (private) blocks sharing. Every other status opens the share
				// dialog with the thumbnail, id, preview URL and create time.
				if(project.getStatus()==1){
					Logger.toast(context, "私密项目不能分享，请在【访问权限】处修改。");
				}
				else {
					ShareHelper.showShareDialog(
							(Activity) context,
							project.getThumbnail(), project.getId(),
							project.getPreviewUrl(),
							project.getCreateTime());
				}
			}

			// 收起菜单
			if (popupMenu != null) {
				popupMenu.dismiss();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project);
		webView = (WebView) findViewById(R.id.tbs_webview);

		// 绑定控件
		ImageView backBtn = (ImageView) findViewById(R.id.actionbar_back);
		ImageView menuButton = (ImageView) findViewById(R.id.project_menu);
		TextView titleTv = (TextView) findViewById(R.id.actionbar_title);

		// 绑定事件
		backBtn.setOnClickListener(this);
		menuButton.setOnClickListener(this);
		findViewById(R.id.project_del).setOnClickListener(this);
		findViewById(R.id.project_edit).setOnClickListener(this);
		
		// 窗口使用半透明格式
		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		// 参数
		Intent intent = getIntent();
		// The Intent must carry a serializable ProjectInfo under "project", because every line
		// below dereferences it.
		project = (ProjectInfo) intent.getSerializableExtra("project");

		// 页面设置
		titleTv.setText(project.getThumbnail());

		popupMenu = new ProjectMenuPopup(context, menuClickListener);

		webView.getSettings().setJavaScriptEnabled(true); // 启用js
		// 设置Header
		Map<String, String> headers = new HashMap<>();
		// These are the same keys that RegistActivity fills after parsing the auth response and
		// that SettingActivity blanks on logout.
		headers.put("x-API-Token", Config.getInstance().getString("token"));
		headers.put("x-API-AuthCode", Config.getInstance().getString("authCode"));
		webView.loadUrl(project.getId(), headers);

		// Setting webView
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				// Every followed link loads inside this web view, without the extra headers, and
				// returning true keeps the navigation here.
				webView.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView webView, String url) {
				super.onPageFinished(webView, url);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home item triggers back navigation, but true is returned for every item, so
		// none reaches the superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back walks through web history first and reaches the default handling only when there is
		// no history left. The menu key toggles the popup anchored on the menu button.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// 点击小菜单
			popupMenu.toggle(findViewById(R.id.project_menu));
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	// 点击事件
	@Override
	public void onClick(View v) {
		int vid = v.getId();
		// The on-screen back arrow finishes at once and skips web history, unlike the hardware
		// back key.
		if (vid == R.id.actionbar_back) { // back
			finish();
		} else if (vid == R.id.project_menu) { // 弹出菜单
			popupMenu.toggle(findViewById(R.id.project_menu));
		} else if (vid == R.id.project_del) {
			// 暂无动作
		} else if (vid == R.id.project_edit) {
			Logger.toast(context, "功能暂未开放……");
		}
	}

	// 返回作品的ID
	private void returnWithId() {
		Intent intent = new Intent();
		intent.putExtra("id", project.getName());
		// After a delete, the caller receives result code 10086 with the project name under "id".
		setResult(10086, intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		webView.destroy();
	}
}
