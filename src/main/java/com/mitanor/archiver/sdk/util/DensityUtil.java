/*
 * Converts between dp or sp and pixels using one density factor from getScale, which is rounded up
 * to a common step. Each result is rounded to the nearest pixel.
 */
package com.mitanor.archiver.sdk.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DensityUtil {

	/**
	 * 根据手机的分辨率从 dp(独立像素) 的单位 转成为像素(px)
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = getScale(context);
		// Adding 0.5 before the cast rounds to the nearest pixel. Example: 5 dp at scale 1.5 gives
		// 7.5 + 0.5 = 8.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从像素(px) 的单位 转成为 dp(独立像素)
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = getScale(context);
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从像素(px) 的单位 转成为 sp(文字大小)
	 * 
	 */
	public static int px2sp(Context context, float pxValue) {
		final float scale = getScale(context);
		// Uses the same arithmetic and scale as px2dip, so sp and dp conversions always agree.
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 sp(文字大小) 的单位 转成为像素(px)
	 * 
	 */
	public static int sp2px(Context context, float spValue) {
		final float scale = getScale(context);
		return (int) (spValue * scale + 0.5f);
	}

	/**
	 * 取得当前设备密度的最优密度，调用findScale()
	 * 
	 */
	@SuppressWarnings("deprecation") 
	public static float getScale(Context context) {
		final DisplayMetrics outMetrics = context.getResources().getDisplayMetrics();
		// scaledDensity includes the user's font scale, so dp conversions also follow the font
		// size.
		final float density = outMetrics.scaledDensity;
		return findScale(density);
	}

	/**
	 * 将密度向上取到常用档位，例如：1.5
	 * 
	 */
	private static float findScale(float value) {
		// Rounds the density up to 1.0, 1.5, 2.0 or 3.0, and values above 3.0 pass through.
		// Example: 2.75 becomes 3.0.
		if (value <= 1.0f)
			return 1.0f;
		if (value <= 1.5)
			return 1.5f;
		if (value <= 2.0f)
			return 2.0f;
		if (value <= 3.0f)
			return 3.0f;
		return value;
	}
	
}
