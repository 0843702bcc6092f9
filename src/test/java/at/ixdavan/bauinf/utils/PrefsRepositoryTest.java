/*
 * Checks how preferences are loaded from a file, with or without the additional overrides, and how
 * their values are read. The tests cover the typed getters with their defaults, the expansion of
 * <key> placeholders, the refusal of uninitialised preferences and the fixed runtime entry. The
 * ADDITIONAL entry is static repository state that loadsFileWithOverrides sets, so it is cleared
 * after every test.
 */
package at.ixdavan.bauinf.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrefsRepositoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void dropOverrides() {
		// Setting ADDITIONAL to null stops the overrides from leaking into later tests and into
		// other classes that load files.
		PrefsRepository.putPrefs(PrefsRepository.ADDITIONAL, null);
	}

	private File writeConfig(String text) throws Exception {
		// newFile fails if the file already exists, so each test may call writeConfig only once;
		// every test gets a fresh folder.
		File f = tmp.newFile("general.properties");
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	/** A file is loaded; the command line overrides replace only keys the file has. */
	@Test
	public void loadsFileWithOverrides() throws Exception {
		File f = writeConfig("network_port=2222\nlog_dir=logs\n");
		Properties overrides = new Properties();
		overrides.put("network_port", "3333");
		overrides.put("misspelled_key", "x");
		PrefsRepository.putPrefs(PrefsRepository.ADDITIONAL, new Prefs(overrides));

		// With false the overrides are applied: network_port becomes 3333, and a key the file
		// lacks is not added. With true the file's 2222 stays, and a missing file gives null.
		Prefs prefs = PrefsRepository.load(f, false);
		assertEquals(3333, prefs.getInt("network_port", 0));
		assertFalse(prefs.isKeyAvailable("misspelled_key"));
		assertEquals(2222, PrefsRepository.load(f, true).getInt("network_port", 0));
		assertNull(PrefsRepository.load(new File(tmp.getRoot(), "missing.properties"), true));
	}

	/** Typed getters: values are trimmed, unparsable or missing ones give the default. */
	@Test
	public void typedGettersFallBackToDefaults() throws Exception {
		Prefs prefs = PrefsRepository.load(writeConfig(
				"flag= TRUE \nbad_flag=yes\ncount=x1\nratio=0.5\n"), true);
		assertTrue(prefs.getBoolean("flag", false));
		assertTrue(prefs.getBoolean("bad_flag", true));
		assertFalse(prefs.getBoolean("bad_flag", false));
		assertEquals(7, prefs.getInt("count", 7));
		assertEquals(0.5, prefs.getDouble("ratio", 1), 0);
		assertEquals(1.5, prefs.getDouble("missing", 1.5), 0);
		assertEquals("def", prefs.get("missing", "def"));
	}

	/** <key> in a value is replaced by that entry, recursively; an unknown key is dropped. */
	@Test
	public void expandsKeywordsInPaths() throws Exception {
		File home = tmp.newFolder("home");
		// The path is written with forward slashes because a backslash is an escape character in
		// the properties format and would be lost on loading.
		Prefs prefs = PrefsRepository.load(writeConfig("user.home=" + home.getAbsolutePath().replace('\\', '/')
				+ "\nsamples=<user.home>/samples\nlog_dir=<samples>/log<unknown>\n"), true);
		// log_dir expands <samples>, which in turn expands <user.home>, and the unknown <unknown>
		// is dropped, giving home/samples/log.
		assertEquals(new File(home, "samples/log"), prefs.getFile("log_dir", null));
		// The default value is expanded as well, so a key that is absent still resolves through
		// <samples>.
		assertEquals(new File(home, "samples"), prefs.getFile("other_dir", "<samples>"));
		// A lone '<' with no closing '>' is left as it is.
		assertEquals("a<b", prefs.replaceKeywords("a<b"));
	}

	@Test(expected = IllegalStateException.class)
	public void uninitializedPrefsThrow() {
		// Prefs built on null properties throws IllegalStateException on the first get, rather
		// than returning the default.
		new Prefs((Properties) null).get("key", "def");
	}

	@Test
	public void runtimePrefsCannotBeReplaced() {
		// putPrefs on RUNTIME is ignored, so the same instance is returned afterwards.
		Prefs runtime = PrefsRepository.getPrefs(PrefsRepository.RUNTIME);
		PrefsRepository.putPrefs(PrefsRepository.RUNTIME, new Prefs(new Properties()));
		assertSame(runtime, PrefsRepository.getPrefs(PrefsRepository.RUNTIME));
	}
}
