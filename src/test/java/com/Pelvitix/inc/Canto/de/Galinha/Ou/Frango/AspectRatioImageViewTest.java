/*
 * Robolectric tests of how AspectRatioImageView measures itself under the match, relativeViewId
 * and widthRatio attributes. Every view gets a 100 by 50 drawable, a 2:1 ratio, and is measured
 * with AT_MOST specs, so each expected size can be worked out by hand.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** A drawable of the given intrinsic size. */
	private static Drawable drawable(final int w, final int h) {
		return new ColorDrawable(0xff336699) {
			@Override public int getIntrinsicWidth() { return w; }
			@Override public int getIntrinsicHeight() { return h; }
		};
	}

	private AspectRatioImageView view(String match, String relative, String widthRatio) {
		Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet().addAttribute(R.attr.match, match);
		// The relative id and the ratio are only added together; a null relative leaves both
		// unset.
		if (relative != null) {
			b.addAttribute(R.attr.relativeViewId, relative).addAttribute(R.attr.widthRatio, widthRatio);
		}
		AttributeSet attrs = b.build();
		AspectRatioImageView v = new AspectRatioImageView(activity, attrs);
		v.setImageDrawable(drawable(100, 50));
		return v;
	}

	private static void measure(AspectRatioImageView v, int w, int h) {
		v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
	}

	@Test
	public void bothFlagsFitTheDrawableRatioIntoBothLimits() {
		AspectRatioImageView v = view("width|height", null, null);
		// Width 300 gives height 150, which fits under 400, so width is the limit that binds.
		measure(v, 300, 400);
		assertEquals(300, v.getMeasuredWidth());
		assertEquals(150, v.getMeasuredHeight());
	}

	@Test
	public void oneFlagScalesTheOtherSide() {
		AspectRatioImageView w = view("width", null, null);
		measure(w, 300, 1000);
		assertEquals(150, w.getMeasuredHeight());
		AspectRatioImageView h = view("height", null, null);
		// Height 80 gives width 160 at 2:1, well under the 1000 limit.
		measure(h, 1000, 80);
		assertEquals(160, h.getMeasuredWidth());
	}

	@Test
	public void ancestorWithTheIdLimitsTheWidth() {
		FrameLayout outer = new FrameLayout(activity);
		outer.setId(android.R.id.content);
		outer.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
		// The ancestor's width of 400 times widthRatio 0.5 is 200, which replaces the 1000 limit;
		// height 100 keeps the 2:1 ratio.
		AspectRatioImageView v = view("width|height", "@android:id/content", "0.5");
		outer.addView(v);
		measure(v, 1000, 1000);
		assertEquals(200, v.getMeasuredWidth());
		assertEquals(100, v.getMeasuredHeight());
	}

	@Test
	public void noAncestorWithTheIdLeavesTheLimits() {
		AspectRatioImageView v = view("width|height", "@android:id/button1", "0.5");
		// setContentView puts the view under the content frame, whose id is not button1. No
		// ancestor matches, so the result equals the plain 300 by 150 case.
		activity.setContentView(v);
		measure(v, 300, 400);
		assertEquals(300, v.getMeasuredWidth());
		assertEquals(150, v.getMeasuredHeight());
	}
}
