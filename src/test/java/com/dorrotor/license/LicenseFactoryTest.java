/*
 * Covers the license path with no license installed: factory lookup, the manager's provider
 * lookup, ReflectiveLicense.check and the parsers, each expected to refuse with LicenseException
 * or null. The decision itself runs in a child JVM because it ends the process; exit code 0
 * without a "returned" line shows that CheckerRun's print never ran.
 */
package com.dorrotor.license;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

/** With no license present, every step of the license chain refuses. */
class LicenseFactoryTest
{
	@Test
	void withoutLicenseTheChainRefuses() throws Exception
	{
		// no license is cached or loaded for a class of another package
		assertNull(LicenseFactory.getLicense(LicenseFactoryTest.class));
		// the manager finds no provider entry
		assertThrows(LicenseException.class, () -> new JintegraLicenseManager().instantiateProvider());
		// a license without a provider refuses, valid or not
		ReflectiveLicense license = new ReflectiveLicense();
		assertThrows(LicenseException.class, () -> license.check(false, new StringBuffer(), new StringBuffer()));
		assertThrows(LicenseException.class, () -> license.check(true, new StringBuffer(), new StringBuffer()));
	}

	@Test
	void licenseDecisionWithoutLicenseEndsTheJvm() throws Exception
	{
		// With a null dir, the child runs in this process's working directory.
		ChildJvm child = ChildJvm.run(null, CheckerRun.class.getName());
		assertEquals(0, child.exitCode);
		assertFalse(child.out.contains("returned"), child.out);
	}

	@Test
	void unreadableLicenseFilesAreRefused()
	{
		JintegraLicParser parser = new JintegraLicParser();
		// not XML, text beside elements
		assertThrows(LicenseException.class, () -> parser.load("a.xml", new ByteArrayInputStream("hello".getBytes())));
		// This input is well-formed XML, yet it must still fail, because text sits beside an
		// element.
		assertThrows(LicenseException.class, () -> parser.load("a.xml", new ByteArrayInputStream("<A>text<B/></A>".getBytes())));
		// a license text whose signature does not match its product
		assertThrows(LicenseException.class, () -> new JintegraProductSpecificLicenseImpl().parseLicense("not a signature"));
	}
}
