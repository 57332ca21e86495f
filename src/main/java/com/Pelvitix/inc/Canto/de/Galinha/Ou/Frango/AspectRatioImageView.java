/*
 * Sizes an ImageView so its content keeps the drawable's intrinsic width-to-height proportion. The
 * constructor reads two flags, an ancestor id and two ratios once from styled attributes into
 * final fields. onMeasure first limits the content area by the incoming specs minus padding, and
 * may shrink it further to a scaled size of a matching ancestor. It then derives the width, the
 * height or both from the drawable and passes EXACTLY specs to ImageView's own measuring.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * <p>Image view that preserves the image's aspect ratio by either calculating the relative height
 * from the width, the relative width from the height, or both.  The available size can also be
 * limited by a ratio of the layout size of an ancestor view with a given ID.</p>
 */
public class AspectRatioImageView extends ImageView {

	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int relativeViewId;
	/**
	 * Multipliers applied to the ancestor's size before padding is subtracted; they matter only
	 * when relativeViewId is set.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Both flags come from one integer attribute at index 0: bit 0x01 sets matchWidth and bit
		// 0x02 sets matchHeight, so 3 enables both and the default 0 disables resizing.
		matchWidth = (a.getInt(0, 0) & 0x01) == 0x01;
		matchHeight = (a.getInt(0, 0) & 0x02) == 0x02;
		// -1 means no ancestor is consulted in onMeasure.
		relativeViewId = a.getResourceId(2, -1);
		widthRatio = a.getFloat(3, 1);
		// Both ratios default to 1, and when both are 1 the ancestor lookup is skipped even if an
		// id is set.
		heightRatio = a.getFloat(1, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingHorizontal = getPaddingLeft() + getPaddingRight();
		int paddingVertical = getPaddingTop() + getPaddingBottom();

		// These are content-area limits, so they can be negative when padding exceeds the spec
		// size.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

		if (relativeViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			// The walk moves up through parents and stops at the first one whose id matches, or
			// when the parent is no longer a View.
			for (ViewParent p = getParent(); p instanceof View; p = p.getParent()) {
				View v = (View)p;
				if (v.getId() == relativeViewId) {
					ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
					if (layoutParams != null) {
						// A positive layout width is a fixed pixel size. MATCH_PARENT and
						// WRAP_CONTENT are negative, so they fall back to the ancestor's last
						// measured width.
						int desiredWidth =
						        layoutParams.width > 0 ? layoutParams.width : v.getMeasuredWidth();
						double someMaxWidth = (desiredWidth * widthRatio) - paddingHorizontal;
						double someMaxHeight;
						if (layoutParams.height > 0) {
							someMaxHeight = (layoutParams.height * heightRatio) - paddingVertical;
						} else {
							someMaxHeight = (v.getMeasuredHeight() * heightRatio) - paddingVertical;
						}
						// The limit can only shrink. For example, a spec of 1000 with padding 20
						// gives 980, and an 800-wide ancestor with widthRatio 0.5 gives 380, which
						// replaces it. A non-positive candidate is ignored.
						if (someMaxWidth > 0 && maxWidth > someMaxWidth) {
							maxWidth = someMaxWidth;
						}
						if (someMaxHeight > 0 && maxHeight > someMaxHeight) {
							maxHeight = someMaxHeight;
						}
					}
					break;
				}
			}
		}

		Drawable d = getDrawable();

		if (d != null) {
			if (matchWidth && matchHeight) {
				// Both the width and height are calculated to match the drawable ratio
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				// A drawable without an intrinsic size reports a non-positive value, so measuring
				// falls back to the default specs.
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					double widthMultiplier = Math.abs(maxWidth / intrinsicWidth);
					double heightMultiplier = Math.abs(maxHeight / intrinsicHeight);
					// The smaller scale factor makes the image fit both limits. A 200x100 drawable
					// with limits 380x500 gives factors 1.9 and 5, so 1.9 is used and the content
					// becomes 380x190.
					double multiplier = Math.min(widthMultiplier, heightMultiplier);

					// Adding 0.5 before the int cast rounds non-negative results to the nearest
					// pixel.
					widthSize = (int)(multiplier * intrinsicWidth + 0.5) + paddingHorizontal;
					heightSize = (int)(multiplier * intrinsicHeight + 0.5) + paddingVertical;
					super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
					        MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (matchWidth) {
				// Only the height is calculated to match the drawable ratio
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// The height follows the width limit. With maxWidth 380 and a 200x100
					// drawable, this gives 190 plus vertical padding.
					int scaledHeight =
					        (int)(0.5 + (maxWidth * d.getIntrinsicHeight()) / intrinsicWidth);
					heightSize = scaledHeight + paddingVertical;
					super.onMeasure(widthMeasureSpec,
					        MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (matchHeight) {
				// Only the width is calculated to match the drawable ratio
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					// The width follows the height limit. With maxHeight 190 and a 200x100
					// drawable, this gives 380 plus horizontal padding.
					int scaledWidth =
					        (int)(0.5 + (maxHeight * d.getIntrinsicWidth()) / intrinsicHeight);
					widthSize = scaledWidth + paddingHorizontal;
					super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
					        heightMeasureSpec);
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				// No resizing is required
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
