/*
 * Encrypts a text with a password, then checks that the URL-safe Base64 result decodes and
 * decrypts with a key derived from the same password, and does not decrypt with another password's
 * key.
 */
package com.beltavio.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * AES round trip through the URL-safe Base64 text that encryptAndEncode gives.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoUtilTest {

	/**
	 * The key is the password's UTF-8 bytes hashed by hashSha256 to 16 bytes. The test depends on
	 * encryptAndEncode deriving its key the same way.
	 */
	private static byte[] key(String password) {
		return CryptoUtil.hashSha256(password.getBytes(StandardCharsets.UTF_8), 16);
	}

	@Test
	public void encodedTextDecryptsWithThePasswordOnly() {
		// long enough that the standard alphabet would need '+' or '/'
		String secret = "user=anna;poi=42;visited=2024-05-02T10:15:00+02:00 ~~~ ??? >>>";
		String encoded = CryptoUtil.encryptAndEncode(secret, "s3cret");
		assertNotNull(encoded);
		// Neither '+' nor '/' may appear, because the URL-safe alphabet replaces both.
		assertFalse(encoded.contains("+") || encoded.contains("/"));

		byte[] encrypted = CryptoUtil.fromBase64UrlData(encoded);
		assertArrayEquals(secret.getBytes(), CryptoUtil.decryptAes(encrypted, key("s3cret")));
		// assertFalse on Arrays.equals also passes if decryption with the wrong key returns null
		// instead of garbage.
		assertFalse(Arrays.equals(secret.getBytes(), CryptoUtil.decryptAes(encrypted, key("other"))));
	}
}
