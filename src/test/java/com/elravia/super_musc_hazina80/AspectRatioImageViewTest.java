/*
 * Checks the measured size of AspectRatioImageView for each fit mode, with and without a
 * ratioParent cap. Each measure call builds a fresh activity and a 300x400 parent, adds the view
 * with a 100x50 (2:1) image and measures the view with at most 300x400. It returns the view's
 * measured width and height.
 */
package com.elravia.super_musc_hazina80;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The view measured inside a parent of known size, with a 100x50 image. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/**
	 * widthRatio null leaves out all three ratio attributes; heightRatio is only read when
	 * widthRatio is given.
	 */
	private int[] measure(String fit, String widthRatio, String heightRatio) {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet();
		attributes.addAttribute(R.attr.fit, fit);
		if (widthRatio != null) {
			attributes.addAttribute(R.attr.ratioParent, "@android:id/content");
			attributes.addAttribute(R.attr.widthRatio, widthRatio);
			attributes.addAttribute(R.attr.heightRatio, heightRatio);
		}
		AttributeSet attrs = attributes.build();
		FrameLayout parent = new FrameLayout(activity);
		// Gives the parent the id that the ratioParent attribute names.
		parent.setId(android.R.id.content);
		parent.setLayoutParams(new FrameLayout.LayoutParams(300, 400));
		parent.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		// The intrinsic sizes are overridden so that the drawable reports 100x50 whatever density
		// scaling BitmapDrawable would apply.
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)) {
			@Override public int getIntrinsicWidth() { return 100; }
			@Override public int getIntrinsicHeight() { return 50; }
		});
		parent.addView(view);
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
		return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
	}

	@Test
	public void fitsWidthHeightAndBoth() {
		// For a 2:1 image: fitting the 300 width gives height 150; fitting the 400 height gives
		// width 800; fitting both is bounded by the width, giving 300x150.
		int[] width = measure("width", null, null);
		assertEquals(150, width[1]);
		int[] height = measure("height", null, null);
		assertEquals(800, height[0]);
		int[] both = measure("width|height", null, null);
		assertEquals(300, both[0]);
		assertEquals(150, both[1]);
	}

	@Test
	public void ratioParentCapsTheAvailableSize() {
		// Ratios of 0.5 of the 300x400 parent leave 150x200. The 2:1 image then fits the 150
		// width, giving 150x75.
		int[] both = measure("width|height", "0.5", "0.5");
		assertEquals(150, both[0]);
		assertEquals(75, both[1]);
	}
}
