/*
 * Screen-size helpers: width and height come from the display's real metrics, which include the
 * system bars, and dip2px converts density-independent pixels to pixels with rounding.
 */
package com.evtalix.h5qp.floatwindow;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * 屏幕尺寸工具
 */
public class SystemUtils {
	/** 屏幕真实宽度（像素） */
	public static int getScreenWidth(Context context) {
		return realMetrics(context).widthPixels;
	}

	/** 屏幕真实高度（像素） */
	public static int getScreenHeight(Context context) {
		return realMetrics(context).heightPixels;
	}

	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before the int cast rounds to nearest: 10 dp at density 2.75 is 27.5, plus
		// 0.5 gives 28.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	private static DisplayMetrics realMetrics(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getRealMetrics(dm);
		return dm;
	}
}
