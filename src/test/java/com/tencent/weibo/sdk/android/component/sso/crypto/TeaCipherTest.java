/*
 * Checks that TeaCipher round-trips every plaintext length from 0 to 40 bytes in whole 8-byte
 * blocks, and that a wrong key or a cut length never yields the plaintext.
 */
package com.tencent.weibo.sdk.android.component.sso.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** The TEA cipher of the Tencent sign-in: what it encrypts decrypts back to the same bytes. */
public class TeaCipherTest {

	private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

	@Test
	public void encryptedBytesDecryptBackForEveryLength() {
		for (int n = 0; n <= 40; n++) {
			byte[] plain = new byte[n];
			for (int i = 0; i < n; i++) {
				// Each length gets its own byte pattern; for n = 3 the bytes are 3, 40, 77.
				plain[i] = (byte) (i * 37 + n);
			}
			byte[] sealed = new TeaCipher().encrypt(plain, KEY);
			// Output is always whole 8-byte blocks, even for an empty input.
			assertEquals(0, sealed.length % 8);
			assertArrayEquals(plain, new TeaCipher().decrypt(sealed, 0, sealed.length, KEY));
		}
	}

	@Test
	public void aWrongKeyOrABrokenLengthDoesNotGiveThePlainText() {
		byte[] plain = "sign-in ticket".getBytes(StandardCharsets.UTF_8);
		byte[] sealed = new TeaCipher().encrypt(plain, KEY);
		byte[] otherKey = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);
		byte[] wrong = new TeaCipher().decrypt(sealed, 0, sealed.length, otherKey);
		// A wrong key may give null or other bytes; either passes.
		assertFalse(wrong != null && Arrays.equals(plain, wrong));
		// A length one short of whole blocks is refused with null.
		assertNull(new TeaCipher().decrypt(sealed, 0, sealed.length - 1, KEY));
		// the fallback gives random bytes of the asked length instead
		assertEquals(5, new TeaCipher().decryptWithFallback(Arrays.copyOf(sealed, 12), KEY, 5).length);
	}
}
