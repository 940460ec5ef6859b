package com.mivorio.dev594165.app804808;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {

	@Test
	public void formatsMinutesAndTwoDigitSeconds() {
		assertEquals("0:00", TimeFormatter.format(0));
		assertEquals("1:01", TimeFormatter.format(61999));
		assertEquals("75:00", TimeFormatter.format(4500000));
	}
}
