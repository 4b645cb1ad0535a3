/*
 * Checks that each debug level lets through only the calls it names: with level D only Debug.d
 * reaches the log, while ALL lets d, w and e through. The output is read back from Robolectric's
 * ShadowLog under tag T.
 */
package pax.ecr.protocol.api;

import static org.junit.Assert.assertEquals;

import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import pax.ecr.protocol.api.Debug.EDebugLevel;

@RunWith(RobolectricTestRunner.class)
public class DebugTest {
	/**
	 * The level is static, so it goes back to NONE after each test to keep later tests quiet.
	 */
	@After
	public void silence() {
		Debug.setDebugLevel(EDebugLevel.DEBUG_LEVEL_NONE);
	}

	@Test
	public void levelsAreExactMatches() {
		assertEquals("", logAtEveryLevel());
		Debug.setDebugLevel(EDebugLevel.DEBUG_LEVEL_D);
		assertEquals("D", logAtEveryLevel());
		Debug.setDebugLevel(EDebugLevel.DEBUG_LEVEL_ALL);
		assertEquals("DWE", logAtEveryLevel());
	}

	private static String logAtEveryLevel() {
		ShadowLog.clear();
		Debug.d("T", "d");
		Debug.w("T", "w");
		Debug.e("T", "e");
		return ShadowLog.getLogsForTag("T").stream()
				.map(item -> item.type == android.util.Log.DEBUG ? "D" : item.type == android.util.Log.WARN ? "W" : "E")
				.collect(Collectors.joining());
	}
}
