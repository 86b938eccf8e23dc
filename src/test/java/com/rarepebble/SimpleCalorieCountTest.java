package com.rarepebble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleCalorieCountTest {
	@Test
	public void startShowsToday() {
		SimpleCalorieCount activity = Robolectric.buildActivity(SimpleCalorieCount.class).setup().get();
		assertEquals("Total: 0", ((TextView) activity.findViewById(R.id.total)).getText().toString());
		assertEquals(CrossPromoDialog.class.getName(),
			shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
