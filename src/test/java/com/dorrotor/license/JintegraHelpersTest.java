/*
 * Checks JintegraHelpers.parseVersion: only the leading number counts, versions compare
 * numerically (so 3 is below 12, unlike string order), and text gives 0.
 */
package com.dorrotor.license;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Version comparison: a license covers versions up to its own number. */
class JintegraHelpersTest
{
	@Test
	void versionNumbers()
	{
		// only the part before the first space counts
		assertEquals(5, JintegraHelpers.parseVersion("5 (build 12)"));
		// numbers compare as numbers
		assertTrue(JintegraHelpers.parseVersion("3") < JintegraHelpers.parseVersion("12"));
		// unreadable versions are 0
		assertEquals(0, JintegraHelpers.parseVersion("beta"));
	}
}
