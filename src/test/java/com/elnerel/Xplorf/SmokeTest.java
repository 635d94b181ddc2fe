package com.elnerel.Xplorf;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void starts() {
		Context c = RuntimeEnvironment.getApplication();
		assertEquals("com.elnerel.Xplorf", c.getPackageName());
	}
}
