/*
 * Calls JintegraLicenseChecker's date and stack-trace helpers directly. Dates are epoch
 * milliseconds as decimal strings set relative to now, so the tests hold on any day.
 */
package com.dorrotor.license;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The rules of the license decision: expiry days and stack-trace entries. */
class LicenseCheckerTest
{
	private static final long DAY = 24L * 60 * 60 * 1000;

	private final JintegraLicenseChecker checker = new JintegraLicenseChecker();

	private static String daysAgo(int days)
	{
		// days * DAY is long arithmetic because DAY is long; for example, 5 days is now minus
		// 432,000,000 ms.
		return "" + (System.currentTimeMillis() - days * DAY);
	}

	@Test
	void expiryDays()
	{
		assertFalse(checker.isExpired(daysAgo(10), 30));
		assertTrue(checker.isExpired(daysAgo(40), 30));
		// day counts past the range of int seconds
		assertFalse(checker.isExpired(daysAgo(40), 30000));
		// an unreadable date counts as expired
		assertTrue(checker.isExpired("January", 30));
		assertEquals(5, checker.daysSince(daysAgo(5)));
		assertEquals(0, checker.daysSince("January"));
	}

	@Test
	void stackTraceEntries()
	{
		// entries is filled by hand. The three positive cases show that containsEntry matches any
		// substring of an entry, including the whole entry and its tail.
		checker.entries.addElement("at a.b.C.run(C.java:1)");
		assertTrue(checker.containsEntry("at a.b.C.run(C.java:1)"));
		assertTrue(checker.containsEntry("a.b.C"));
		// at the very end of a line
		assertTrue(checker.containsEntry(":1)"));
		assertFalse(checker.containsEntry("a.b.D"));
	}
}
