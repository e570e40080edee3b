/*
 * Builds PDUManagerImpl directly and calls init twice, requiring LicenseException both times, so a
 * first refusal leaves no state that lets a retry start.
 */
package com.dorrotor.license;

import static org.junit.jupiter.api.Assertions.*;

import com.lantelio.jintegra.PDUManagerImpl;

import org.junit.jupiter.api.Test;

/** Without a license the runtime does not start listening. */
class LicenseGateTest
{
	@Test
	void listenerRefusesToStartWithoutLicense()
	{
		// as LocalConnectionHandler starts it
		PDUManagerImpl manager = new PDUManagerImpl();
		assertThrows(LicenseException.class, () -> manager.init(-1));
		// and again on a retry
		assertThrows(LicenseException.class, () -> manager.init(-1));
	}
}
