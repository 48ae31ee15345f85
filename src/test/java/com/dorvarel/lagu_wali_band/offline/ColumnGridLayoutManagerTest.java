/*
 * Checks ColumnGridLayoutManager's span count on a 1080dp by 1920dp mdpi configuration. The count
 * given to the constructor holds until the RecyclerView has a width. After layout of a
 * 1600-pixel-wide view the count becomes 3, and detaching and reattaching the view keeps it at 3.
 */
package com.dorvarel.lagu_wali_band.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class ColumnGridLayoutManagerTest {

	@Test
	public void keepsGivenColumnsUntilLaidOutThenFitsCellsToTheScreenWidth() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recyclerView = new RecyclerView(activity);
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
		recyclerView.setLayoutManager(layoutManager);
		FrameLayout root = new FrameLayout(activity);
		// The RecyclerView gets an exact 1600-pixel width and full height in its parent.
		root.addView(recyclerView, new FrameLayout.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));

		activity.setContentView(root);
		// No layout pass has run yet, so the width is 0 and the constructor's 2 still holds.
		assertEquals(0, recyclerView.getWidth());
		assertEquals(2, layoutManager.getSpanCount());

		// Idling runs the layout; afterwards the width is 1600 and the span count is 3.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1600, recyclerView.getWidth());
		assertEquals(3, layoutManager.getSpanCount());

		// Reattaching does not change the count that was computed.
		root.removeView(recyclerView);
		root.addView(recyclerView);
		assertEquals(3, layoutManager.getSpanCount());
	}
}
