/*
 * Sizes an image view to its drawable's proportions at measure time. The constructor reads a ratio
 * mode, an optional ancestor id and two scale factors from XML attributes into final fields.
 * onMeasure first narrows the available space using that ancestor's size times the factors. It
 * then scales the drawable's intrinsic size into that space and hands fixed EXACTLY specs to the
 * ImageView measurement. With no drawable, or no usable intrinsic size, plain ImageView measuring
 * applies.
 */
package com.jalvaro.laguran;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final double widthRatio;
	private final double heightRatio;
	private final int relativeToId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// useRatio is a bit mask. Bit 1 sizes from the width and derives the height, and bit 2
		// does the reverse. Both bits together fit the drawable inside both bounds.
		this.useWidthRatio = (styledAttrs.getInt(R.styleable.AspectRatioImageView_useRatio, 0) & 1) == 1;
		this.useHeightRatio = (styledAttrs.getInt(R.styleable.AspectRatioImageView_useRatio, 0) & 2) == 2;
		// NO_ID means no reference view, so the ancestor search is skipped.
		this.relativeToId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
		// Both factors default to 1, and with both at 1 onMeasure skips the ancestor lookup even
		// when relativeToId is set.
		this.widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		// Every attribute is copied into a final field before recycling, so the TypedArray is
		// never needed after this point.
		styledAttrs.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int specWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int specHeight = MeasureSpec.getSize(heightMeasureSpec);
		final int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
		// Bounds cover content only; padding is subtracted here and added back onto each final
		// size.
		double maxWidth = specWidth - paddingWidth;
		double maxHeight = specHeight - paddingHeight;
		if (this.relativeToId != View.NO_ID && (this.widthRatio != 1 || this.heightRatio != 1)) {
			ViewParent findRef = this.getParent();
			View parent = null;
			// Walks up the parent views and stops at the first ancestor whose id matches
			// relativeToId. The window's root, which is not a View, ends the walk.
			while (findRef instanceof View && (parent = (View) findRef) != null) {
				if (parent.getId() == this.relativeToId) {
					// compute the max width/height based on the given view -- minus padding
					final ViewGroup.LayoutParams refLayout = parent.getLayoutParams();
					if (refLayout != null) {
						// prefer the explicitly stated layout width if present, otherwise measured width
						double refWidth = refLayout.width > 0 ? refLayout.width : parent.getMeasuredWidth();
						// Example: an ancestor 400 wide, widthRatio 0.5 and 20 of horizontal
						// padding give 400 * 0.5 - 20 = 180.
						refWidth = refWidth * this.widthRatio - paddingWidth;
						double refHeight =
							refLayout.height > 0
								? refLayout.height * this.heightRatio - paddingHeight :
								parent.getMeasuredHeight() * this.heightRatio - paddingHeight;
						// A reference value takes effect only when it is positive and smaller, so
						// the ancestor can shrink the bounds but never enlarge them.
						if (refWidth > 0 && maxWidth > refWidth) maxWidth = refWidth;
						if (refHeight > 0 && maxHeight > refHeight) maxHeight = refHeight;
					}
					break;
				}
				findRef = parent.getParent();
			}
		}
		final Drawable drawable = this.getDrawable();
		if (drawable != null) {
			if (this.useWidthRatio && this.useHeightRatio) {
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				final double intrinsicHeight = drawable.getIntrinsicHeight();
				// A drawable with no intrinsic size reports -1, which would give a meaningless
				// scale, so normal measuring is used instead.
				if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				double uniformScale;
				{
					final double xScale = maxWidth / intrinsicWidth;
					final double yScale = maxHeight / intrinsicHeight;
					// Example: bounds of 300x200 and a 100x50 drawable give scales 3 and 4. The
					// smaller one, 3, yields 300x150, which fits inside both bounds.
					uniformScale = Math.min(Math.abs(xScale), Math.abs(yScale));
				}
				// Adding .5 before the int cast rounds non-negative sizes to the nearest pixel.
				final int layoutWidth = (int) (uniformScale * intrinsicWidth + .5) + paddingWidth;
				final int layoutHeight = (int) (uniformScale * intrinsicHeight + .5) + paddingHeight;
				super.onMeasure(
						MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(layoutHeight, MeasureSpec.EXACTLY));
				return;
			} else if (this.useWidthRatio) {
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// The incoming width spec is kept and only the height is derived. A maxWidth
					// of 200 with a 100x50 drawable gives a height of 100.
					final double width = maxWidth;
					final double height = width * drawable.getIntrinsicHeight() / intrinsicWidth;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (height + .5) + paddingHeight, MeasureSpec.EXACTLY));
					return;
				}
			} else if (this.useHeightRatio) {
				final double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					final double height = maxHeight;
					// This mirrors the width branch: a maxHeight of 100 with a 100x50 drawable
					// gives a width of 200.
					final double width = height * drawable.getIntrinsicWidth() / intrinsicHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (width + .5) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				}
			}
		}
		// This is reached with no drawable, with no ratio bit set, or when a single-ratio branch
		// finds no positive intrinsic size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
