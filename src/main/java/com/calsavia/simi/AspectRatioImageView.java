package com.calsavia.simi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's aspect ratio, optionally capped at a fraction of
 * a chosen ancestor's size. Bit 1 of the flags matches width, bit 2 matches height, and 3 sets
 * both.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Attribute indices: 0 behaviour flags, 1 height ratio, 2 parent id, 3 width ratio
		this.matchWidth = ((a.getInt(0, 0) & 1) == 1);
		this.matchHeight = ((a.getInt(0, 0) & 2) == 2);
		this.parentId = a.getResourceId(2, -1);
		this.widthRatio = a.getFloat(3, 1);
		this.heightRatio = a.getFloat(1, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
		int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
		int paddingH = getPaddingLeft() + getPaddingRight();
		int paddingV = getPaddingTop() + getPaddingBottom();
		double widthSize = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
		double heightSize = MeasureSpec.getSize(heightMeasureSpec) - paddingV;
		// The ancestor cap applies only when an ancestor id is set and at least one ratio differs
		// from 1.
		if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			View parent = (View)this.getParent();
			while (parent != null) {
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams parentLayout = parent.getLayoutParams();
					if (parentLayout != null) {
						// A positive layout width is a fixed pixel size. MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's width from its last measure
						// pass is used instead.
						int pMaxWidth = (parentLayout.width > 0 ? parentLayout.width : parent.getMeasuredWidth());
						double maxW = pMaxWidth * widthRatio - paddingH;
						int pMaxHeight = (parentLayout.height > 0 ? parentLayout.height : parent.getMeasuredHeight());
						double maxH = pMaxHeight * heightRatio - paddingV;
						// A cap of zero or less is ignored, for example when the ancestor has not
						// been measured yet.
						if (maxW > 0.0 && widthSize > maxW) {
							widthSize = maxW;
						}
						if (maxH > 0.0 && heightSize > maxH) {
							heightSize = maxH;
						}
					}
					break;
				}
				parent = (View)parent.getParent();
			}
		}
		Drawable d = getDrawable();
		if (d != null) {
			double imgRat; // intrinsic width of the drawable
			double oimgRat; // intrinsic height of the drawable
			if (matchWidth && matchHeight) {
				imgRat = (double)d.getIntrinsicWidth();
				oimgRat = (double)d.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1. In that case the default measure
				// is used.
				if (imgRat > 0.0 && oimgRat > 0.0) {
					double byWidthRat = Math.abs(widthSize / imgRat);
					double byHeightRat = Math.abs(heightSize / oimgRat);
					// The smaller scale makes the drawable fit both sides. With 300x400 available
					// and a 100x200 drawable, the scales are 3 and 2, so the view is 200x400 plus
					// padding.
					double scale = Math.min(byWidthRat, byHeightRat);
					int exactWidth = (int)(imgRat * scale + 0.5) + paddingH;
					int exactHeight = (int)(oimgRat * scale + 0.5) + paddingV;
					super.onMeasure(MeasureSpec.makeMeasureSpec(exactWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(exactHeight, MeasureSpec.EXACTLY));
					return;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			} // single side - other side follows the drawable's aspect ratio
			if (matchWidth) {
				imgRat = (double)d.getIntrinsicWidth();
				if (imgRat > 0.0) {
					// The height follows the width at the drawable's ratio, rounded to nearest. A
					// width of 200 with a 100x50 drawable gives a height of 100 plus vertical
					// padding.
					int exactHeight = (int)(0.5 + widthSize * d.getIntrinsicHeight() / imgRat) + paddingV;
					// The width spec is passed through unchanged and only the height is forced.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(exactHeight, MeasureSpec.EXACTLY));
					return;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			if (matchHeight) {
				oimgRat = (double)d.getIntrinsicHeight();
				if (oimgRat > 0.0) {
					int exactWidth = (int)(0.5 + heightSize * d.getIntrinsicWidth() / oimgRat) + paddingH;
					super.onMeasure(MeasureSpec.makeMeasureSpec(exactWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
