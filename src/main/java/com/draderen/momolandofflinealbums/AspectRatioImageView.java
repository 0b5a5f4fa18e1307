/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio inside the space the parent
 * offers, using XML attributes read once in the constructor. The fit bitmask picks which side is
 * derived. With both bits set, the drawable is scaled to fit both limits; with one bit set, the
 * other side follows from the given one. An optional ancestor, found by id up the view tree, can
 * first cap that space to a fraction of its own size.
 */
package com.draderen.momolandofflinealbums;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final boolean fitToWidth;
	private final boolean fitToHeight;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The fit flags: bit 1 width, bit 2 height.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// A fit value of 3 sets both flags; the default 0 sets neither, and measuring then falls
		// through to plain ImageView.
		fitToWidth = (array.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
		fitToHeight = (array.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
		// Without a parentId, or with both ratios at 1, onMeasure skips the ancestor cap.
		parentViewId = array.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int internalPaddingWidth = getPaddingLeft() + getPaddingRight();
		int internalPaddingHeight = getPaddingTop() + getPaddingBottom();

		// Only the spec sizes are used, not their modes, and padding is removed so the limits
		// describe the content box.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - internalPaddingWidth ;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - internalPaddingHeight;

		// Limit the available size by the size of the given ancestor, scaled by the ratios
		if (parentViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
		    ViewParent parentView = this.getParent();
		    // The root's parent is no View, so the walk ends there when no ancestor has the id.
		    while (parentView instanceof View) {
			    if (((View)parentView).getId() == parentViewId) {
				    ViewGroup.LayoutParams lp = ((View) parentView).getLayoutParams();
				    if (lp != null) {
					    // A fixed layout size wins over the measured one; for example lp.width
					    // 400, widthRatio 0.5 and 20 px of horizontal padding give a cap of 180.
					    double parentMaxWidth = (lp.width > 0 ? lp.width : ((View) parentView).getMeasuredWidth()) * widthRatio - internalPaddingWidth;
					    double parentMaxHeight = (lp.height > 0 ? lp.height * heightRatio - internalPaddingHeight :
						    ((View) parentView).getMeasuredHeight() * heightRatio - internalPaddingHeight);
					    // Caps can only shrink the limits, and a cap of 0 or less, as from an
					    // ancestor not yet measured, is ignored.
					    if (parentMaxWidth > 0 && maxWidth > parentMaxWidth) {
						    maxWidth = parentMaxWidth;
					    }
					    if (parentMaxHeight > 0 && maxHeight > parentMaxHeight) {
						    maxHeight = parentMaxHeight;
					    }
				    }
				    // The walk stops at the first ancestor with the id, even when that ancestor
				    // has no layout params.
				    break;
			    }
			    parentView = parentView.getParent();
		    }
		}

 		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (fitToWidth && fitToHeight) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// The smaller scale fits both limits: 300 by 300 available and a 200 by 100
					// drawable give scales 1.5 and 3, so 1.5 wins and the view is exactly 300 by
					// 150 plus padding.
					double ratio = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
					int width = (int)((intrinsicWidth * ratio) + 0.5) + internalPaddingWidth;
					int height = (int)((intrinsicHeight * ratio) + 0.5) + internalPaddingHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					// A drawable with no intrinsic size, such as one reporting -1, gets the
					// ImageView's own measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitToWidth) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// Height follows the width limit: 300 wide with a 200 by 100 drawable gives
					// 150 plus vertical padding, while the width spec passes through unchanged.
					int height = (int)(0.5 + maxWidth * drawable.getIntrinsicHeight() / intrinsicWidth) + internalPaddingHeight;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitToHeight) {
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					int width = (int)(0.5 + maxHeight * drawable.getIntrinsicWidth() / intrinsicHeight) + internalPaddingWidth;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
