/*
 * Static helpers for the app: manifest meta-data, recursive file listing and MD5, the cache check
 * done before downloads, and device and web-view details. It also covers media paths and image
 * loading scaled to the screen. Several helpers reach the main activity through BaseApp, so that
 * activity must already be registered when they are called.
 */
package com.evtalix.h5qp.gtea.tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.widget.ImageView;

import com.evtalix.h5qp.BaseApp;
import com.evtalix.h5qp.BaseWebViewActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * 系统与文件工具
 */
public class SysTools {
	/** AndroidManifest.xml 中 application 的 meta-data 值，没有时返回null */
	public static Object GetMetaData(String name) {
		// The context comes from the main activity registered with BaseApp, so this cannot run
		// before that activity exists.
		Context context = BaseApp.getInstance().getMainActivity().getApplicationContext();
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return appInfo.metaData == null ? null : appInfo.metaData.get(name);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** dir下所有文件相对base的路径 */
	public static ArrayList<String> getAllFiles(String dir, String base) {
		ArrayList<String> files = new ArrayList<String>();
		// The trailing separator makes the cut land after the slash: base /data/a with file
		// /data/a/b/c.js gives b/c.js.
		String prefix = new File(base).getAbsolutePath() + File.separator;
		collectFiles(new File(dir), prefix, files);
		return files;
	}

	private static void collectFiles(File dir, String prefix, ArrayList<String> files) {
		File[] children = dir.listFiles();
		// listFiles returns null for a missing or unreadable directory, which is skipped instead
		// of failing the walk.
		if (children == null) return;
		for (File child : children) {
			if (child.isDirectory()) {
				collectFiles(child, prefix, files);
			} else {
				String path = child.getAbsolutePath();
				// Files outside base keep their absolute path.
				files.add(path.startsWith(prefix) ? path.substring(prefix.length()) : path);
			}
		}
	}

	/** 文件MD5（小写十六进制），读取失败返回null */
	public static String getFileMD5(File file) {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) md5.update(buf, 0, n);
			StringBuilder hex = new StringBuilder();
			// %02x keeps each byte's leading zero, so the 16-byte digest always gives 32
			// characters.
			for (byte b : md5.digest()) hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			return null;
		}
	}

	public static long getFileSize(File file) {
		return file.length();
	}

	/** 文件仍需下载时返回true：downloadPath + sub 下没有该文件，或其MD5与key不符 */
	public static boolean checkDownloadFile(BaseWebViewActivity activity, String path, String key, String sub) {
		File file = new File(activity.downloadPath + sub + path);
		// A missing file, or one whose MD5 cannot be read and so comes back null, never matches
		// the key, so it is fetched again.
		return !file.isFile() || !key.equalsIgnoreCase(getFileMD5(file));
	}

	public static String getMacAddress(Context ctx) {
		WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Returns an empty string when the Wi-Fi service or its connection info is unavailable.
		if (wifi == null || wifi.getConnectionInfo() == null) return "";
		String mac = wifi.getConnectionInfo().getMacAddress();
		return mac == null ? "" : mac;
	}

	public static String getUserAgent(Context ctx) {
		return WebSettings.getDefaultUserAgent(ctx);
	}

	public static Bitmap getImageFromFile(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/** 确保相册目录存在，insertImage 才能写入 */
	public static boolean fixMediaDir() {
		File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		// True when DCIM/Camera already exists or has just been created.
		return camera.isDirectory() || camera.mkdirs();
	}

	public static String getFilePathByUri(Uri uri) {
		if (uri == null) return null;
		// file: URIs carry the path directly; other URIs are looked up through the DATA column,
		// giving null when no row comes back.
		if ("file".equals(uri.getScheme())) return uri.getPath();
		String path = null;
		String[] projection = {MediaStore.Images.Media.DATA};
		BaseWebViewActivity activity = BaseApp.getInstance().getMainActivity();
		try (Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) path = cursor.getString(0);
		}
		return path;
	}

	/** 按屏幕大小缩小加载图片资源，显示在imageView上 */
	public static void scaleImage(Activity activity, ImageView imageView, int resId) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image size, without decoding pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(activity.getResources(), resId, options);
		int sample = 1;
		// The sample doubles while the halved image still covers the screen both ways: a 2160x3840
		// image on a 1080x1920 screen halves once to 1080x1920, then stops because 2160/4 = 540 is
		// below 1080.
		while (options.outWidth / (sample * 2) >= dm.widthPixels && options.outHeight / (sample * 2) >= dm.heightPixels) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		// inSampleSize 2 keeps every second pixel in each direction, a quarter of the memory.
		options.inSampleSize = sample;
		imageView.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), resId, options));
	}
}
