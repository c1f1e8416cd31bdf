/*
 * Checks that ReflectionUtil.analyse returns int and long fields as Long values, with nested
 * objects under dotted names such as "channel.center", and leaves boolean and double fields out.
 */
package talnonix.mobilelauncher.util;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class ReflectionUtilTest {
	public static class Channel {
		public int center = 1500;
	}

	public static class Mode {
		public long gain = 20;
		public boolean reverse = true;
		public double rate = 0.5;
		public Channel channel = new Channel();
	}

	@Test
	public void analyseNamesTheLongValuesAndLeavesOutTheOthers() {
		assertEquals(Map.of("gain", 20L, "channel.center", 1500L), ReflectionUtil.analyse(new Mode()));
	}
}
