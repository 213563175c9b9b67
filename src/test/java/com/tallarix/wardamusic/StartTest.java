/*
 * Checks the screen's state right after launch and how AspectRatioImageView derives one side from
 * the other when it is measured.
 */
package com.tallarix.wardamusic;

import static org.junit.Assert.assertEquals;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launchShowsTitleTracksAndControls() throws Exception {
		// The title, the five rows, "No track", the 0:00 times and a visible play button with
		// pause hidden make up the starting state.
		Audio558958 activity = new Host().launch();
		assertEquals("Warda Music", activity.getSupportActionBar().getTitle().toString());
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertEquals(5, list.getAdapter().getItemCount());
		assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		// Shuffle and repeat are off, which the toolbar theme's accent shows.
		PorterDuffColorFilter off = new PorterDuffColorFilter(0xFF757575, PorterDuff.Mode.SRC_IN);
		assertEquals(off, ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertEquals(off, ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
	}

	@Test
	public void anAspectRatioImageFollowsItsDrivingSide() {
		// With adjustMode set to width, the width is taken as given and the height is derived from
		// the drawable's proportions.
		AspectRatioImageView view = new AspectRatioImageView(Robolectric.buildActivity(Audio558958.class).get(),
			Robolectric.buildAttributeSet().addAttribute(R.attr.adjustMode, "width").build());
		view.setImageDrawable(new android.graphics.drawable.ShapeDrawable() {
			@Override
			public int getIntrinsicWidth() {
				return 200;
			}

			@Override
			public int getIntrinsicHeight() {
				return 100;
			}
		});
		// The drawable is 200 by 100. With an exact width of 300, the height is 300 × 100 / 200 =
		// 150, which fits under the at-most limit of 1000.
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

}
