/*
 * Sizes an ImageView so its box follows the drawable's intrinsic aspect ratio, scaled to the
 * available width, height or both as chosen by the fit attribute. The constructor reads the fit
 * flags, an optional ancestor id and the width/height ratios once from XML attributes. onMeasure
 * first narrows the available space to a fraction of that ancestor's size, then derives exact
 * measure specs from the drawable and hands them to ImageView's own measurement. Without a
 * drawable, a positive intrinsic size or a fit flag, ImageView measures with the original specs.
 */
package com.elravia.super_musc_hazina80;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Fraction of the ratio parent's height to use; when both ratios keep their default of 1,
	 * onMeasure skips the ancestor lookup.
	 */
	private final double heightRatio;
	
	private final int ratioParentId;
	
	private final boolean fitWidth;
	
	private final boolean fitHeight;
	
	private final double widthRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	    // Values are copied into final fields, so they are fixed for the life of the view, and the
	    // TypedArray is recycled as soon as they are read.
	    TypedArray attributes = context.obtainStyledAttributes(attrs,
	            R.styleable.AspectRatioImageView,
	            defStyle, 0);
	    
	    // fit is a bit mask: bit 1 fits to width and bit 2 fits to height, so 3 sets both and 0
	    // sets neither.
	    fitWidth = (attributes.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
	    fitHeight = (attributes.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
		
		// NO_ID means no ratio parent, and onMeasure then skips the ancestor search.
		ratioParentId = attributes.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
		
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		
		attributes.recycle();
	}
 
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    	
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();
		// Sizes are read without checking the spec mode, so EXACTLY, AT_MOST and UNSPECIFIED sizes
		// are all treated as the space to fill.
		double availableWidth = widthSize - paddingWidth;
		double availableHeight = heightSize - paddingHeight;
		
		//If a ratio parent is set and a width/height ratio differs from 1, limit the available width and height
		if (ratioParentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			View parent = (View) getParent();
			while (parent != null) {
				if (parent.getId() == ratioParentId) {
					final ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						// MATCH_PARENT and WRAP_CONTENT are negative, so only a fixed positive
						// layout size is used directly; otherwise the ancestor's last measured
						// size is used. E.g. widthRatio 0.5, a parent 800 px wide and 20 px of
						// padding give 380.
						double parentWidth = params.width > 0 ? params.width : parent.getMeasuredWidth();
						double width = widthRatio * parentWidth - paddingWidth;
						double height = params.height > 0 ? heightRatio * params.height - paddingHeight : heightRatio * parent.getMeasuredHeight() - paddingHeight;
						// The ancestor can only tighten the limit: a result that is not positive,
						// or one larger than the spec size, leaves the available size unchanged.
						if (width > 0 && availableWidth > width) {
							availableWidth = width;
						}
						if (height > 0 && availableHeight > height) {
							availableHeight = height;
						}
					}
					// Only the nearest ancestor with that id counts; if it has no layout params,
					// nothing is limited.
					break;
				}
				parent = (View) parent.getParent();
			}
		}

		final Drawable drawable = getDrawable();
		if (drawable != null) {
			if (fitWidth && fitHeight) {
				final double imageWidth = drawable.getIntrinsicWidth();
				final double imageHeight = drawable.getIntrinsicHeight();
				if (imageWidth > 0d && imageHeight > 0d) {
					// The smaller scale makes the image fit inside both bounds, and Math.abs keeps
					// it positive when padding exceeds the spec size. E.g. 400x300 available for a
					// 200x100 image gives r1 2 and r2 3, so ratio 2 and a 400x200 box plus
					// padding.
					final double r1 = Math.abs(availableWidth / imageWidth);
					final double r2 = Math.abs(availableHeight / imageHeight);
					final double ratio = Math.min(r1, r2);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									((int)((imageWidth * ratio) + .5)) + paddingWidth,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									((int)((imageHeight * ratio) + .5)) + paddingHeight,
									MeasureSpec.EXACTLY));
					return;
				}
			} else if (fitWidth) {
				final double imageWidth = drawable.getIntrinsicWidth();
				if (imageWidth > 0) {
					final double imageHeight = drawable.getIntrinsicHeight();
					// The width spec passes through unchanged and only the height is forced. E.g.
					// an available width of 300 with a 600x400 image gives 300*400/600 = 200,
					// rounded by adding .5, plus the vertical padding.
					final int height = (int)(((availableWidth * imageHeight) / imageWidth) + .5) + paddingHeight;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
					return;
				}
			} else if (fitHeight) {
				final double imageHeight = drawable.getIntrinsicHeight();
				if (imageHeight > 0) {
					final double imageWidth = drawable.getIntrinsicWidth();
					// Mirror of the width case: the height spec passes through and the width
					// follows from the image ratio.
					final int width = (int)(((imageWidth * availableHeight) / imageHeight) + .5) + paddingWidth;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				}
			}
			//drawable exists but no fitting applies or its intrinsic size is unknown; measure normally
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			//drawable does not exist. Set defaults
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	
	}
 
}
