package im.common.testing;

import org.junit.Assert;

/** JUnit 4's assertions, and a few of our own. */
public class TestBase extends Assert {
	public static void assertContains(String expected, String actual) {
		if (!actual.contains(expected))
			fail("Expected to find \"" + expected + "\" in \"" + actual + "\"");
	}
}
