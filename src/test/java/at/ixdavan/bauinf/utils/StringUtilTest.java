/*
 * Checks StringUtil's parsing of booleans and UUIDs, string comparison with trimming and case
 * options, trimming with or without non-breaking spaces, and concat with separator replacement and
 * a length limit. It also checks FileUtil's choice of line terminator for a file.
 */
package at.ixdavan.bauinf.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.io.FileUtil;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Test;

public class StringUtilTest {

	@Test
	public void parsesBooleansAndUuids() {
		// Leading whitespace is trimmed and case is ignored.
		assertTrue(StringUtil.parseBoolean(" True"));
		// "1" is not a boolean: the OrNull variant returns null, while parseBoolean throws
		// IllegalArgumentException, as "yes" shows below.
		assertNull(StringUtil.parseBooleanOrNull("1"));
		try {
			StringUtil.parseBoolean("yes");
			// The AssertionError is not an IllegalArgumentException, so it escapes the catch and
			// fails the test.
			throw new AssertionError("no exception");
		} catch (IllegalArgumentException expected) {
		}
		// Invalid text gives null, and a valid UUID comes back as the same text.
		assertNull(StringUtil.parseUuidOrNull("no-uuid"));
		assertEquals("123e4567-e89b-12d3-a456-426614174000",
				StringUtil.parseUuidOrNull("123e4567-e89b-12d3-a456-426614174000").toString());
	}

	@Test
	public void comparesAndTrims() {
		// The last two flags, as the following cases show, make the comparison trim whitespace and
		// ignore case; two nulls are equal, while null and a string are not.
		assertTrue(StringUtil.areStringsEqual(null, null, true, true));
		assertFalse(StringUtil.areStringsEqual("camera", null, true, true));
		assertTrue(StringUtil.areStringsEqual(" Camera\n", "camera", true, true));
		assertFalse(StringUtil.areStringsEqual("Camera", "camera", false, false));
		assertEquals("text", StringUtil.trim("\u00a0 text\u00a0", true));
		assertEquals("\u00a0text", StringUtil.trim(" \u00a0text ", false));
	}

	/** Separators in elements are replaced, the result is cut without a trailing separator. */
	@Test
	public void concatenatesWithinLimit() {
		// The separator inside "a;b" turns into the replacement " ", and the line break in "c\n d"
		// leaves a single space.
		assertEquals("a b;c d;e", StringUtil.concat(Arrays.asList("a;b", "c\n d", "e"), ";", 160, " ", false, true, true));
		// With the first flag false a null element is skipped, and with the second flag false the
		// trailing separator stays: "a;b;".
		assertEquals("a;b;", StringUtil.concat(Arrays.asList("a", null, "b"), ";", 160, " ", false, false, false));
		// With the first flag true, a null element becomes the replacement " ".
		assertEquals("a; ;b", StringUtil.concat(Arrays.asList("a", null, "b"), ";", 160, " ", true, true, false));
		// "abc;" fills the limit of 4, so "def" does not fit and the trailing separator is cut.
		assertEquals("abc", StringUtil.concat(Arrays.asList("abc", "def"), ";", 4, " ", false, true, false));
	}

	/** FileUtil picks the most frequent line terminator of a file. */
	@Test
	public void findsTheMostFrequentLineTerminator() throws Exception {
		File f = File.createTempFile("terminators", ".txt");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		// The text holds \r\n three times, \n once and \r once, so \r\n is the most frequent
		// terminator.
		w.write("a\r\nb\r\nc\nd\re\r\n");
		w.close();
		assertEquals("\r\n", FileUtil.getLineTerminator(f));
	}
}
