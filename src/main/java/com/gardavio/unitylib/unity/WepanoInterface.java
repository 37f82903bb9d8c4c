/*
 * Static entry points for native Android work: panorama capture, camera and gallery pickers, audio
 * and video recording, image compression, sharing and permission requests. Each outcome comes back
 * as a named message. No method here calls the handler directly; results are wrapped by
 * WepanoProxy.invokeData and passed to WepanoProxy.enqueueInvoke, so messages produced before
 * setHandler wait in the queue. Pickers start activities with fixed request codes and expect the
 * host activity to forward its result to onActivityResult, which picks the method that resolves a
 * file path. takePhotoAndResult stores a MediaStore Uri in a static field that resultTakePhoto
 * reads later.
 */
package com.gardavio.unitylib.unity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import cn.sharesdk.framework.PlatformDb;

import com.gardavio.unitylib.DownloadService;
import com.gardavio.unitylib.R;
import com.gardavio.unitylib.activity.AlbumActivity;
import com.gardavio.unitylib.activity.MainActivity;
import com.gardavio.unitylib.activity.StartActivity;
import com.gardavio.unitylib.activity.TakeVideoActivity;
import com.gardavio.unitylib.helper.AppInstallChecker;
import com.gardavio.unitylib.helper.AudioPlayer;
import com.gardavio.unitylib.helper.Config;
import com.gardavio.unitylib.helper.FileUtils;
import com.gardavio.unitylib.helper.ImageUtils;
import com.gardavio.unitylib.helper.ShareHelper;
import com.gardavio.unitylib.helper.TextureCutter;
import com.gardavio.unitylib.view.AudioRecordDialog;
import com.gardavio.xlib.util.ActivityHelper;
import com.gardavio.xlib.util.Logger;
import com.gardavio.xlib.util.PermissionHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;

public class WepanoInterface {

	/**
	 * 使用默认方式拍摄全景
	 */
	public static void takePanorama(final Activity activity) {
		// Type 4 is the branch in takePanorama(Activity, int) that queues an empty ResultPano
		// message and opens MainActivity instead of an external camera app.
		takePanoramaAndRequestPermission(activity, 4);
	}

	/**
	 * 请求相机权限，再拍摄全景
	 */
	public static void takePanoramaAndRequestPermission(final Activity activity, final int cameraType) {
		// The camera permission comes first; takePanorama runs only on grant, and a refusal just
		// shows the refused permissions without queuing any message.
		PermissionHelper.requestPermissions(activity, new PermissionHelper.PermissionCallback() {
			@Override
			public void onSuccess() {
				WepanoInterface.takePanorama(activity, cameraType);
			}

			@Override
			public void onRefuse(List<String> list) {
				PermissionHelper.showRefusedPermissions(activity,list);
			}
		}, Manifest.permission.CAMERA);
	}

	public static void takePanorama(final Activity activity, final int cameraType) {
		// Stays false for types 0 and 3 and for any unlisted value, so those always reach the
		// install dialog below with the generic message.
		boolean installed = false;
		switch (cameraType) {
			case 0:
				break;
			case 1:
				installed = AppInstallChecker.isPackageInstalled(activity, "com.google.android.GoogleCamera");
				break;
			case 2:
				installed = AppInstallChecker.isPackageInstalled(activity, "com.google.vr.cyclops");
				break;
			case 3:
				break;
			case 4:
				// The message is queued rather than sent, so it is delivered as soon as a handler
				// is present; the return skips the installed check entirely.
				WepanoProxy.enqueueInvoke(WepanoProxy.invokeData.create("ResultPano", ""));
				activity.startActivity(new Intent(activity, MainActivity.class));
				return;
		}
		if (installed) {
			//已安装相机
			Intent intent = new Intent();
			if (cameraType == 1) {
				// Type 1 launches a fixed activity inside the checked package explicitly; for
				// example, cameraType 1 with the package present opens that activity and shows a
				// hint toast about the panorama mode.
				ComponentName componentName = new ComponentName("com.google.android.GoogleCamera", "com.android.camera.CameraActivity");
				intent.setClassName(componentName.getPackageName(), componentName.getClassName());
				Logger.toast(activity, "请向右滑出菜单，选择全景拍摄模式。");
			} else if (cameraType == 2) {
				// Type 2 uses an implicit action instead of a component name, so the system
				// resolves which installed app handles it.
				intent.setAction("com.google.intent.action.VR_PHOTO_CAPTURE");
				Logger.toast(activity, "无需更新 Google Play ，直接拍摄");
			}
			// installed can only be true for types 1 and 2, so this intent always carries either
			// the explicit component or the action.
			activity.startActivity(intent);
		} else {
			String msg = "未检测到全景相机，是否安装？";
			if (cameraType == 1) {
				msg = "未检测到谷歌相机，是否安装？";
			} else if (cameraType == 2) {
				msg = "未检测到纸盒相机，是否安装？";
			}
			Logger.showDialog(activity, "提示", msg, "是", "否", new Logger.DialogListener() {
				@Override
				public void onPositiveButtonClick(DialogInterface dialogInterface, int which) {
					// Guards against activities whose layout lacks start_update, where
					// findViewById returns null.
					if (activity.findViewById(R.id.start_update) != null) {
						activity.findViewById(R.id.start_update).setVisibility(View.VISIBLE);
						activity.findViewById(R.id.start_update_text).setVisibility(View.VISIBLE);
					}
					//下载安装
					Intent intent = new Intent(activity, DownloadService.class);
					// Only types 1 and 2 put a url extra; for any other type the service is
					// started with an intent that carries no url.
					if (cameraType == 1) {
						intent.putExtra("url","http://cdn.example/www/GoogleCamera/2.7.010.apk");
					} else if (cameraType == 2) {
						intent.putExtra("url","http://cdn.example/www/GoogleCamera/com.google.vr.apk");
					}
					activity.startService(intent);
				}

				@Override
				public void onNegativeButtonClick(DialogInterface dialogInterface, int which) {

				}

				@Override
				public void onNeutralButtonClick(DialogInterface dialogInterface, int which) {

				}
			});


		}
	}

	/**
	 * 调用系统相机拍照并返回
	 */
	private static Uri photoUri;
	/**
	 * photoUri is shared with resultTakePhoto: the camera writes into this pre-inserted MediaStore
	 * row, and the result handler falls back to it when the returned intent has no data. A second
	 * call before the result arrives replaces the stored Uri.
	 */
	public static void takePhotoAndResult(Activity activity) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The pattern yields underscore-separated fields down to seconds, used only as the row
		// title.
		String dateTime = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
		ContentValues contentValues = new ContentValues();
		contentValues.put(MediaStore.Images.Media.TITLE, dateTime);
		photoUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		// Request code 47 is the one onActivityResult lets through even when the returned intent
		// or its data is null.
		activity.startActivityForResult(intent, 47);
	}

	/**
	 * 调用视频录制
	 */
	public static void takeVideoAndResult(Activity activity) {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// Code 49 routes the result to resultTakeVideo, which reads the recorded file path from
		// MediaStore.
		activity.startActivityForResult(intent, 49);
	}

	/**
	 * 调用系统相册选择照片
	 */
	public static void choosePhoto(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/jpeg");
		//启动系统相册
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//4.4以后
			activity.startActivityForResult(intent, 44);
		} else {
			activity.startActivityForResult(intent, 43);
		}
	}

	/**
	 * 调用系统相册选择照片并拼接返回Pano
	 */
	public static void choosePhotoAndReturnPano(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/jpeg");
		//启动系统相册
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//4.4以后
			activity.startActivityForResult(intent, 51);
		} else {
			activity.startActivityForResult(intent, 50);
		}
	}

	/**
	 * 调用视频选择
	 */
	public static void chooseVideo(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("video/*");
		// Code 45 maps to resultVideo; there is no version split here, so the path always comes
		// from ImageUtils.getPath.
		activity.startActivityForResult(intent, 45);
	}

	/**
	 * 调用音频选择
	 */
	public static void chooseAudio(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("audio/*");
		// Code 46 maps to resultAudio, which likewise resolves the path with ImageUtils.getPath.
		activity.startActivityForResult(intent, 46);
	}

	/**
	 * 调用相册，选择全景
	 */
	public static void choosePano(Context context) {
		// Opens the in-app album with startActivity rather than startActivityForResult, so no
		// result comes back through onActivityResult.
		Intent intent = new Intent(context, AlbumActivity.class);
		intent.putExtra("isFromChoose", true);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			// A failed launch is reported only as a toast of the exception text.
			Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 针对所执行操作进行处理
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data, Context context) {
		// A missing intent or Uri ends handling for every code except 47, because the camera may
		// write to photoUri and return no data. resultCode is checked only by resultTakePhoto.
		if (data == null || data.getData() == null) {
			if (requestCode != 47) {
				Logger.debug("返回信息为null");
				return;
			}
		}
		// Unknown request codes fall through every branch and are ignored. For example, code 44
		// with a content Uri goes to resultImg, which resolves it with ImageUtils.getPath and
		// queues ResultPhoto.
		if (requestCode == 43
				|| requestCode == 44) {
			//选图
			resultImg(requestCode, resultCode, data, context);
		} else if (requestCode == 45) {
			//选视频
			resultVideo(requestCode, resultCode, data, context);
		} else if (requestCode == 46) {
			//选音频
			resultAudio(requestCode, resultCode, data, context);
		} else if (requestCode == 47) {
			//拍照
			resultTakePhoto(requestCode, resultCode, data, context);
		} else if (requestCode == 49) {
			//拍摄视频
			resultTakeVideo(requestCode, resultCode, data, context);
		} else if (requestCode == 50
				|| requestCode == 51) {
			//拼接全景,并跳转回原生
			resultImg_Pano(requestCode, resultCode, data, context);
		}

	}

	/**
	 * 返回调用相册的图片数据
	 */
	public static void resultImg(int requestCode, int resultCode, Intent data, Context context) {
		Uri uri = data.getData();
		//返回图片数据
		String imgPath = null;
		if (uri == null) {
			//返回为0时，不做路径操作
			imgPath = "";
		} else if (requestCode == 43) {
			//4.4以前
			imgPath = ImageUtils.getGalleryPath(context, uri);
		} else if (requestCode == 44) {
			//4.4以后特殊的获取路径方法
			imgPath = ImageUtils.getPath(context, uri);
		}
		// A requestCode other than 43 or 44 with a non-null Uri leaves imgPath null, and that null
		// is queued as the data.
		WepanoProxy.enqueueInvoke(WepanoProxy.invokeData.create("ResultPhoto", imgPath));
	}

	/**
	 * 返回选取的图片，拼接全景后返回 Pano
	 */
	public static void resultImg_Pano(int requestCode, int resultCode, Intent data, Context context) {
		String imgPath = null;
		// Same resolver split as resultImg; any other code sends a null path.
		if (requestCode == 50) {
			imgPath = ImageUtils.getGalleryPath(context, data.getData());
		} else if (requestCode == 51) {
			imgPath = ImageUtils.getPath(context, data.getData());
		}
		WepanoProxy.enqueueInvoke(WepanoProxy.invokeData.create("ResultPano", imgPath));
		// The message is queued before MainActivity starts, the same order as the type-4 path in
		// takePanorama.
		context.startActivity(new Intent(context, MainActivity.class));
	}

	/**
	 * 返回视频数据
	 */
	public static void resultVideo(int requestCode, int resultCode, Intent data, Context context) {
		//返回视频路径
		String imgPath = ImageUtils.getPath(context, data.getData());
		// Sent under the same ResultVideo name that resultTakeVideo and onTakeVideo use.
		WepanoProxy.enqueueInvoke(WepanoProxy.invokeData.create("ResultVideo", imgPath));
	}

	/**
	 * 返回音频数据
	 */
	public static void resultAudio(int requestCode, int resultCode, Intent data, Context context) {
		//返回音频路径
		String audioPath = ImageUtils.getPath(context, data.getData());
		WepanoProxy.enqueueInvoke(WepanoProxy.invokeData.create("ResultAudio", audioPath));
	}

	/**
	 * 返回拍照路径
	 */
	public static void resultTakePhoto(int requestCode, int resultCode, Intent data, Context context) {

		// Cancelling leaves the pre-inserted row without a photo, so nothing is sent.
		if (resultCode != Activity.RESULT_OK) {
			//取消拍照时，拍照前插入的Uri没有照片
			return;
		}
		Uri uri;
		if (data != null && data.getData() != null) {
			//部分手机可以接收到数据
			uri = data.getData();
		} else {
			//其他手机使用拍照前插入的Uri
			if (photoUri == null) {
				// photoUri is null when takePhotoAndResult has not run in this process or when the
				// MediaStore insert returned null.
				Logger.debug("photoUri==null");
				return;
			}
			uri = photoUri;
		}

		//返回拍照路径
		String imgPath = ImageUtils.getGalleryPath(context, uri);
		Logger.debug("路径" + imgPath);
		WepanoProxy.enqueueInvoke(WepanoProxy.invokeData.create("ResultPhoto", imgPath));
	}

	/**
	 * 返回录制的视频
	 */
	public static void resultTakeVideo(int requestCode, int resultCode, Intent data, Context context) {
		Uri uri = data.getData();
		// The capture Uri is queried for its DATA column to turn it into a filesystem path.
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		if (cursor == null) {
			return;
		}
		String videoPath;
		try {
			// An empty cursor returns early. The finally block still closes the cursor on that
			// return, and also when getColumnIndexOrThrow throws for a missing column.
			if (!cursor.moveToFirst()) {
				return;
			}
			int index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
			videoPath = cursor.getString(index);
		} finally {
			cursor.close();
		}
		// Only reached after a row was read, so videoPath is always assigned here.
		WepanoProxy.enqueueInvoke(WepanoProxy.invokeData.create("ResultVideo", videoPath));
	}


	/**
	 * 返回点击的全景数据
	 */
	public static void onPanoItemClick(Context context, String[] imgPaths) {
		// Arrays.toString joins the paths in brackets: {"/a.jpg", "/b.jpg"} becomes "[/a.jpg,
		// /b.jpg]", and a null array becomes "null".
		WepanoProxy.enqueueInvoke(WepanoProxy.invokeData.create("ResultPano", Arrays.toString(imgPaths)));
	}

	/**
	 * 切割图片贴图加载
	 */
	public static void loadPanorama(Context context, String imgUri) {
		TextureCutter.cutImage(context, imgUri, 4, null);
	}

	/**
	 * 加载缩略图贴图
	 */
	public static void loadThumbnail(Context context, final String imgPath) {
		// The bitmap is loaded before the Runnable is built, on the calling thread, and the
		// Runnable captures it for createThumbnail.
		final Bitmap bitmap = ImageUtils.loadScaledBitmap(imgPath, 512, 0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				TextureCutter.createThumbnail(imgPath, bitmap);
			}
		}).run();
	}

	/**
	 * 从原生返回Unity
	 */
	public static void returnNative(Context context) {
		Intent intent = new Intent(context, StartActivity.class);
		context.startActivity(intent);
	}

	/**
	 * 获取底片预览回调
	 */
	public static void resultPanoCube(Context context, String location, String fileName) {
		// For example, location "/sd/pano" and fileName "cube" queue ResultPano with
		// "[/sd/pano/cube_preview.jpg]", the same bracketed list form as onPanoItemClick.
		fileName = fileName + "_preview" + ".jpg";
		WepanoProxy.enqueueInvoke(WepanoProxy.invokeData.create("ResultPano", Arrays.toString(new String[]{new File(location, fileName).toString()})));
	}


	/**
	 * 压缩图片
	 */
	public static void compressImage(String outputPath, String fileName, final int quality) {
		Runnable compressRunnable = new Runnable() {
			@Override
			public void run() {
				ImageUtils.compressImage(outputPath, fileName, quality);
			}
		};

		new Thread(compressRunnable).run();
	}

	/**
	 * 压缩图片结束回调
	 */
	public static void onCompressImageEnd(String sourceImg, String targetImg, boolean succeeded, long targetLength, int width, int height) {
		// A JSONException stops filling at the failing key, but the partial object is still logged
		// and queued as CompressedImage.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("SourceName", sourceImg);
			jsonObject.put("TargetName", targetImg);
			jsonObject.put("Succeeded", succeeded);
			jsonObject.put("TargetSize", targetLength);
			jsonObject.put("TargetWidth", width);
			jsonObject.put("TargetHeight", height);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Logger.log(jsonObject.toString());
		WepanoProxy.enqueueInvoke(WepanoProxy.invokeData.create("CompressedImage", jsonObject.toString()));
	}


	/**
	 * 录制音频
	 */
	public static void recordAudio(final Activity activity, final int maxSeconds) {
		// The dialog is shown only after RECORD_AUDIO is granted; a refusal is silent and queues
		// no message.
		PermissionHelper.requestPermissions(activity, new PermissionHelper.PermissionCallback() {
			@Override
			public void onSuccess() {
				new AudioRecordDialog(activity, maxSeconds).show();
			}

			@Override
			public void onRefuse(List<String> list) {

			}
		}, android.Manifest.permission.RECORD_AUDIO);
	}

	/**
	 * Reports a recorded audio url under the method name onRecordAudio.
	 */
	public static void onRecordAudio(String url) {
		WepanoProxy.enqueueInvoke(WepanoProxy.invokeData.create("onRecordAudio", url));
	}

	/**
	 * 播放音频
	 */
	public static void playAudio(Context context, String url) {
		AudioPlayer.play(url, context);
	}

	/**
	 * 停止播放音频
	 */
	public static void stopAudio() {
		AudioPlayer.stop();
	}

	/**
	 * 录制视频
	 */
	public static void takeVideo(final Activity activity, final int duration) {
		// All three permissions must be granted before TakeVideoActivity starts; a refusal lists
		// the refused ones.
		PermissionHelper.requestPermissions(activity, new PermissionHelper.PermissionCallback() {
			@Override
			public void onSuccess() {
				Bundle bundle = new Bundle();
				// The duration travels to TakeVideoActivity in the bundle under the key time.
				bundle.putInt("time", duration);
				ActivityHelper.startActivity(activity, TakeVideoActivity.class, bundle);
			}

			@Override
			public void onRefuse(List<String> list) {
				PermissionHelper.showRefusedPermissions(activity,list);
			}
		}, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);


	}

	/**
	 * Uses ResultVideo, the same name as picked videos and system-recorded videos.
	 */
	public static void onTakeVideo(String url) {
		WepanoProxy.enqueueInvoke(WepanoProxy.invokeData.create("ResultVideo", url));
	}

	/**
	 * 显示Toast
	 */
	public static void showToast(final Activity activity, String text) {
		// Posted with runOnUiThread so callers on other threads can still show the toast.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Logger.toast(activity, text);
			}
		});
	}

	/**
	 * 申请摄像头权限
	 */
	public static void requestCameraPermission(Activity activity) {
		requestPermission(activity, Manifest.permission.CAMERA);
	}


	/**
	 * 请求权限
	 *
	 * @param permission Manifest.permission.CAMERA
	 */
	public static void requestPermission(final Activity activity, final String permission) {
		// Success queues onRequestPermissionSuccess with the permission string as data. Refusal
		// only shows a toast, with camera-specific text when the permission is CAMERA, and queues
		// nothing.
		PermissionHelper.requestPermissions(activity, new PermissionHelper.PermissionCallback() {
			@Override
			public void onSuccess() {
				WepanoProxy.enqueueInvoke(WepanoProxy.invokeData.create("onRequestPermissionSuccess", permission));
			}

			@Override
			public void onRefuse(List<String> list) {
				String err = activity.getString(R.string.give_app_per);
				if (permission.equals(Manifest.permission.CAMERA)) {
					err = activity.getString(R.string.give_camera_per);
				}
				Logger.toast(activity, err);
			}
		}, permission);
	}

	/**
	 * 设置Handler
	 */
	public static void setHandler(WepanoHandler handler) {
		// Setting the handler also delivers everything queued so far, in arrival order.
		WepanoProxy.setHandler(handler);
	}

	public static void clearHandler() {
		// Drops any undelivered messages as well as the handler.
		WepanoProxy.clearHandler();
	}


	/**
	 * 通知系统更新图片库
	 */
	public static void updateImageDatabase(Context context, String path) {
		FileUtils.scanMediaFile(context, new File(path));
	}

	/**
	 * 使用sdk分享
	 */
	public static void share(Activity activity, String title, String text, String imageUrl, String url, String siteUrl) {
		ShareHelper.share(activity, title, text, imageUrl, url, siteUrl);
	}

	/**
	 * 取消授权
	 */
	public static void clearShare(Activity activity, String platName) {
		ShareHelper.removeAccount(activity, platName);
	}

	/**
	 * 获取AccessToken
	 */
	public static void getAccessToken(Activity activity, final String platform) {
		// The callback queues ResultToken-<platform>, so platform "abc" gives the method
		// ResultToken-abc. The data is the token, or an empty string when authorization returns
		// null.
		ShareHelper.authorize(activity, platform, new Action1<PlatformDb>() {
			@Override
			public void call(PlatformDb platformDb) {
				if (platformDb == null) {
					WepanoProxy.enqueueInvoke(WepanoProxy.invokeData.create("ResultToken-" + platform, ""));
				} else {
					WepanoProxy.enqueueInvoke(WepanoProxy.invokeData.create("ResultToken-" + platform, platformDb.getToken()));
				}
			}
		});
	}

	/**
	 * 获取Token
	 */
	public static String getToken() {
		// Reads the stored token from the Config singleton; getAuthCode reads authCode the same
		// way.
		return Config.getInstance().getString("token");
	}

	/**
	 * 获取AuthCode key=authCode acesssToken=token
	 */
	public static String getAuthCode() {
		return Config.getInstance().getString("authCode");
	}

	/**
	 * Sends from and prefix as a JSON object under ResultGameCube. The enqueue is inside the try,
	 * so a JSONException sends nothing.
	 */
	public static void sendGameCube(String from, String prefix) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("from", from);
			obj.put("prefix", prefix);
			WepanoProxy.enqueueInvoke(WepanoProxy.invokeData.create("ResultGameCube", obj.toString()));
		} catch (JSONException e) {
			Logger.log("sendGameCube 异常", e);
		}
	}

}
