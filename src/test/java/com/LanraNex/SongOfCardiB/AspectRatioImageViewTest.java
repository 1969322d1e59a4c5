/*
 * Builds AspectRatioImageView instances from Robolectric attribute sets, gives each a 200x100
 * shape drawable, measures them under chosen measure specs and compares the result as "WxH" text.
 * One case checks each constraint mode. The other places the view under a FrameLayout ancestor
 * whose id the view names and checks the cap worked out from that ancestor's width.
 */
package com.LanraNex.SongOfCardiB;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/** AspectRatioImageView from its XML attributes, showing a 200x100 drawable. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	private static AspectRatioImageView view(AttributeSetBuilder attrs)
	{
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
		ShapeDrawable drawable = new ShapeDrawable();
		// Setting the intrinsic size gives the 2:1 drawable ratio that every expected size below
		// rests on.
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	private static String measure(AspectRatioImageView view, int widthMode, int width, int heightMode, int height)
	{
		// makeMeasureSpec packs a size and a mode into one int, as a parent passes them to
		// measure.
		view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	private static AttributeSetBuilder constraints(String value)
	{
		// Adds arConstraints as a layout file would, e.g. "width|height".
		return Robolectric.buildAttributeSet().addAttribute(R.attr.arConstraints, value);
	}

	@Test
	public void keepsTheDrawablesRatioPerConstraint()
	{
		int exactly = MeasureSpec.EXACTLY, atMost = MeasureSpec.AT_MOST;
		// width: the height follows the width
		assertEquals("300x150", measure(view(constraints("width")), exactly, 300, atMost, 1000));
		// height: the width follows the height
		assertEquals("600x300", measure(view(constraints("height")), atMost, 1000, exactly, 300));
		// both: fits inside, like CENTER_INSIDE
		assertEquals("300x150", measure(view(constraints("width|height")), atMost, 300, atMost, 300));
		// 300 wide would need 150 high, over the 120 limit, so the height decides and the width is
		// 120 * 2 = 240.
		assertEquals("240x120", measure(view(constraints("width|height")), atMost, 300, atMost, 120));
		// none: plain ImageView sizing
		assertEquals("200x100", measure(view(Robolectric.buildAttributeSet()), atMost, 300, atMost, 300));
	}

	@Test
	public void namedAncestorCapsTheSize()
	{
		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		// The id that arParentId names below; changing it later is how the second check removes
		// the match.
		ancestor.setId(R.id.recycler);
		// The 400 here is the width that the cap in the first check is worked out from.
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.addView(parent);
		AspectRatioImageView view = view(constraints("width|height")
				.addAttribute(R.attr.arParentId, "@id/recycler").addAttribute(R.attr.arWidthRatio, "0.5"));
		// 20 horizontal padding in all, which the expected sizes take off the cap and add back to
		// the measured width.
		view.setPadding(10, 0, 10, 0);
		parent.addView(view);
		// cap: 400 * 0.5 - 20 padding = 180 wide, so 180x90 plus the padding
		assertEquals("200x90", measure(view, MeasureSpec.AT_MOST, 1000, MeasureSpec.AT_MOST, 1000));
		// no ancestor with that id: no cap
		ancestor.setId(R.id.toolbar);
		// Without a cap, 1000 minus 20 padding leaves 980 wide content, so 980x490 plus padding
		// gives 1000x490.
		assertEquals("1000x490", measure(view, MeasureSpec.AT_MOST, 1000, MeasureSpec.AT_MOST, 1000));
		// nor when the walk reaches a window's root, whose parent is no View
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(ancestor);
		// The ancestor still carries the toolbar id, so the lookup climbs to the activity's root,
		// and the same 1000x490 shows it ends there with no cap and no error.
		assertEquals("1000x490", measure(view, MeasureSpec.AT_MOST, 1000, MeasureSpec.AT_MOST, 1000));
	}
}
