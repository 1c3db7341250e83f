package com.evvaria.android.core;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.albedor.android.girders.core.ui.ImageUtils;
import com.evvaria.android.App;

/**
 * Image and animation helpers for the screens. Images are loaded and badged by the girders
 * ImageUtils.
 */
public final class UiUtils {

	private UiUtils() {
	}

	/**
	 * Loads a bitmap from the app's files directory (fromFiles true) or its parent; null when it
	 * cannot be read.
	 */
	public static Drawable loadImageFromFilesystem(String filePath, int originalDensity, boolean fromFiles) {
		return ImageUtils.loadImageFromFilesystem(filePath, originalDensity, fromFiles);
	}

	/**
	 * Both resources must be bitmaps.
	 */
	public static Drawable getDrawableWithBadge(int baseResourceId, int badgeResourceId, boolean addPadding) {
		Resources resources = App.getInstance().getResources();
		return getDrawableWithBadge(resources.getDrawable(baseResourceId), resources.getDrawable(badgeResourceId),
				addPadding);
	}

	/**
	 * Lays the badge over the top right corner of the base. Without a badge the base is returned
	 * as it is, and without a base the badge. A badge over a base needs both to be bitmaps.
	 */
	public static Drawable getDrawableWithBadge(Drawable base, Drawable badge, boolean addPadding) {
		if (badge == null) {
			return base;
		}
		if (base == null) {
			return badge;
		}
		return ImageUtils.getDrawableWithBadge((BitmapDrawable) base, (BitmapDrawable) badge, addPadding);
	}

	/**
	 * Starts a move of the view by the given pixel deltas and returns the running animation.
	 */
	public static TranslateAnimation startTranslateAnimation(View view, float fromXDelta, float toXDelta,
			float fromYDelta, float toYDelta, long durationMillis) {
		TranslateAnimation animation = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
		animation.setDuration(durationMillis);
		view.startAnimation(animation);
		return animation;
	}

	/**
	 * Starts a scaling of the view around the pivot, in pixels of the view, and returns the running
	 * animation.
	 */
	public static ScaleAnimation startScaleAnimation(View view, float fromX, float toX, float fromY, float toY,
			float pivotX, float pivotY, long durationMillis) {
		ScaleAnimation animation = new ScaleAnimation(fromX, toX, fromY, toY, pivotX, pivotY);
		animation.setDuration(durationMillis);
		view.startAnimation(animation);
		return animation;
	}
}
