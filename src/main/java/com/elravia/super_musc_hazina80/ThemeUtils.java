/*
 * Reads colours and resource ids from a context's theme. The public colour getters all go through
 * one private helper that reads a single attribute into a TypedArray. The helper returns the
 * attribute's default colour or a fallback and always recycles the array. createThemedContext
 * wraps a context so that these getters see another style.
 */
package com.elravia.super_musc_hazina80;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from a context's theme.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The resource id that the theme attribute attr points at, or 0 when the theme does not set it.
	 */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveAttribute follows references to the final value. resourceId is 0 when the
		// attribute is unset, and also when it holds a literal value rather than a resource.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * A context with the style themeId laid over the context's theme.
	 */
	public static Context createThemedContext(Context context, int themeId) {
		return new ContextThemeWrapper(context, themeId);
	}

	/**
	 * The theme's primary text colour, which reads well on the theme's background.
	 */
	public static int getPrimaryColor(Context context) {
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The theme's secondary text colour, or fallbackColor when the theme has none.
	 */
	public static int getSecondaryColor(Context context, int fallbackColor) {
		return getColor(context, android.R.attr.textColorSecondary, fallbackColor);
	}

	/**
	 * The colour of the theme attribute attr (the default colour of a colour list), or 0 when the
	 * theme does not set it.
	 */
	public static int getAttrColor(Context context, int attr) {
		return getColor(context, attr, 0);
	}

	private static int getColor(Context context, int attr, int fallbackColor) {
		// A one-element attribute array, so the value sits at index 0.
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		try {
			// getColorStateList accepts both a plain colour and a colour state list. A plain
			// colour becomes a one-colour list whose default is that colour.
			ColorStateList colors = values.getColorStateList(0);
			return (colors != null) ? colors.getDefaultColor() : fallbackColor;
		} finally {
			// Recycled in finally so that the TypedArray is returned even when reading the colour
			// throws.
			values.recycle();
		}
	}
}
