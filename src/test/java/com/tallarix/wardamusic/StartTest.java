package com.tallarix.wardamusic;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launchShowsTitleTracksAndControls() throws Exception {
		Host host = new Host();
		Audio558958 activity = host.launch();
		assertEquals("Warda Music", activity.getSupportActionBar().getTitle().toString());
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertEquals(5, list.getAdapter().getItemCount());
		assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
	}

}
