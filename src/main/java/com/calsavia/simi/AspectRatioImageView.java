/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, optionally first shrinking the
 * available space to a fraction of a chosen ancestor's size. The constructor reads the layout
 * attributes once into final fields. onMeasure narrows the width and height budget from the
 * ancestor, then turns the fitSides choice into exact measure specs, and falls back to normal
 * ImageView measuring otherwise.
 */
package com.calsavia.simi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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
		// fitSides is a bit mask: bit value 1 fits the width, 2 fits the height, so 3 selects
		// both.
		this.matchWidth = ((a.getInt(R.styleable.AspectRatioImageView_fitSides, 0) & 1) == 1);
		this.matchHeight = ((a.getInt(R.styleable.AspectRatioImageView_fitSides, 0) & 2) == 2);
		this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingH = getPaddingLeft() + getPaddingRight();
		int paddingV = getPaddingTop() + getPaddingBottom();
		double widthSize = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
		double heightSize = MeasureSpec.getSize(heightMeasureSpec) - paddingV;
		// With both ratios at their default of 1 the ancestor search is skipped entirely, even
		// when parentId is set.
		if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			View parent = (View)this.getParent();
			while (parent != null) {
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams parentLayout = parent.getLayoutParams();
					if (parentLayout != null) {
						// A fixed positive layout size wins; otherwise (wrap or match) the
						// ancestor's last measured size is used. Example: ancestor 400 wide,
						// widthRatio 0.5, horizontal padding 20 gives maxW 180.
						int pMaxWidth = (parentLayout.width > 0 ? parentLayout.width : parent.getMeasuredWidth());
						double maxW = pMaxWidth * widthRatio - paddingH;
						int pMaxHeight = (parentLayout.height > 0 ? parentLayout.height : parent.getMeasuredHeight());
						double maxH = pMaxHeight * heightRatio - paddingV;
						// Caps only ever shrink the budget, and a non-positive cap, such as from
						// an ancestor not yet measured, is ignored.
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
			double drawableWidth;
			double drawableHeight;
			if (matchWidth && matchHeight) {
				drawableWidth = d.getIntrinsicWidth();
				drawableHeight = d.getIntrinsicHeight();
				if (drawableWidth > 0.0 && drawableHeight > 0.0) {
					// Using the smaller ratio makes the drawable fit on both sides. Example:
					// budget 300x200, drawable 100x100, scale 2, result 200x200 plus padding.
					double byWidthRat = Math.abs(widthSize / drawableWidth);
					double byHeightRat = Math.abs(heightSize / drawableHeight);
					double scale = Math.min(byWidthRat, byHeightRat);
					int exactWidth = (int)(drawableWidth * scale + 0.5) + paddingH;
					int exactHeight = (int)(drawableHeight * scale + 0.5) + paddingV;
					super.onMeasure(MeasureSpec.makeMeasureSpec(exactWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(exactHeight, MeasureSpec.EXACTLY));
					return;
				}
				// A drawable without an intrinsic size reports -1, which gives no ratio to follow,
				// so normal measuring is used.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			} // single side - other side follows the drawable's aspect ratio
			if (matchWidth) {
				drawableWidth = d.getIntrinsicWidth();
				if (drawableWidth > 0.0) {
					// Height follows the width by the drawable's ratio, rounded to nearest.
					// Example: width 300, drawable 150x100, height 200 plus vertical padding.
					int exactHeight = (int)(0.5 + widthSize * d.getIntrinsicHeight() / drawableWidth) + paddingV;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(exactHeight, MeasureSpec.EXACTLY));
					return;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			if (matchHeight) {
				drawableHeight = d.getIntrinsicHeight();
				if (drawableHeight > 0.0) {
					int exactWidth = (int)(0.5 + heightSize * d.getIntrinsicWidth() / drawableHeight) + paddingH;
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
