/*
 * Checks how AspectRatioImageView sizes itself from a 200x100 drawable, a height ratio and an
 * ancestor carrying the root id.
 */
package com.jalvaro.laguran;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AspectRatioImageViewTest extends AppTest {

	private AspectRatioImageView view(String useRatio, String heightRatio) {
		final AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.useRatio, useRatio)
				.addAttribute(R.attr.heightRatio, heightRatio)
				.addAttribute(R.attr.relativeTo, "@id/root")
				.build());
		final ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	private static String measure(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void sizesFromTheDrawablesAspectRatio() {
		final AspectRatioImageView both = view("width|height", "1");
		both.setPadding(10, 5, 10, 5);
		// At the drawable's 2:1 ratio, 320 wide gives 160 high; padding of 20 across and 10 down
		// keeps that ratio, and 160 fits in the 310 offered.
		assertEquals("320x160", measure(both, 320, 310));
		// With only width set, 400 across gives 200 high even though the height spec says 50.
		assertEquals("400x200", measure(view("width", "1"), 400, 50));
	}

	@Test
	public void anAncestorCapsTheBoundsAndNoIntrinsicSizeFallsBack() {
		final FrameLayout root = new FrameLayout(app);
		root.setId(R.id.root);
		root.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		final AspectRatioImageView capped = view("width|height", "0.25");
		root.addView(capped);
		// A quarter of the root's 400 is 100 high, so at 2:1 the view is capped to 200x100 inside
		// the 400 square.
		assertEquals("200x100", measure(capped, 400, 400));
		// In a window, where no ancestor has the id, the walk ends at the window's root.
		final AspectRatioImageView unmatched = view("width|height", "0.25");
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(unmatched);
		assertEquals("300x150", measure(unmatched, 300, 300));

		final AspectRatioImageView plain = view("width|height", "1");
		plain.setImageDrawable(new ColorDrawable(0xFF3F51B5));
		// A ColorDrawable has no intrinsic size, so no ratio is applied and the view keeps the
		// size it is given.
		assertEquals("300x300", measure(plain, 300, 300));
	}
}
