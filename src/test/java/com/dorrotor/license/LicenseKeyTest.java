/*
 * Tests LicenseKey from both directions. create with a product code and secret is expected to fail
 * inside encode. A well-formed key that was not issued under the secret parses but reports itself
 * invalid, with null product and expiry and serial -1. The text-form test checks the constructor's
 * length, alphabet and trailing-bit rules.
 */
package com.dorrotor.license;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** License keys are created, read back and checked. */
class LicenseKeyTest
{
	private static final String SECRET = "test secret";

	// 21 characters of the key alphabet: the length of a 13-byte key
	private static final String FOREIGN_KEY = "ABCDEFGHIJKLMNOPQRSTA";

	@Test
	void createStopsAtTheTextAlphabetAndForeignKeysAreRejected() throws Exception
	{
		// packing, hash and cipher run; the text alphabet is a hidden string
		StringIndexOutOfBoundsException e = assertThrows(StringIndexOutOfBoundsException.class,
			() -> LicenseKey.create("my-prod", SECRET));
		// Only the first LicenseKey frame is checked, so the failure must arise in encode or in a
		// library call made from it.
		assertEquals("encode", firstFrameOf(e, LicenseKey.class).getMethodName());

		LicenseKey key = new LicenseKey(FOREIGN_KEY, SECRET);
		assertFalse(key.isValid());
		assertNull(key.getProductCode());
		assertEquals(-1, key.getSerialNumber());
		assertNull(key.getExpiryDate());
	}

	@Test
	void keyTextForm() throws Exception
	{
		// a length that no byte count gives
		assertThrows(IllegalArgumentException.class, () -> new LicenseKey("ABC", SECRET));
		// characters outside the alphabet
		assertThrows(IllegalArgumentException.class, () -> new LicenseKey("1" + FOREIGN_KEY.substring(1), SECRET));
		assertThrows(IllegalArgumentException.class, () -> new LicenseKey("[" + FOREIGN_KEY.substring(1), SECRET));
		// bits left over after the last byte
		assertThrows(IllegalArgumentException.class, () -> new LicenseKey(FOREIGN_KEY.substring(0, 20) + "B", SECRET));
	}

	private static StackTraceElement firstFrameOf(Throwable t, Class c)
	{
		// Frames are scanned from the innermost outward, so the deepest frame of class c is
		// returned.
		for (StackTraceElement frame : t.getStackTrace())
			if (frame.getClassName().equals(c.getName()))
				return frame;
		throw new AssertionError("no frame of " + c.getName());
	}
}
