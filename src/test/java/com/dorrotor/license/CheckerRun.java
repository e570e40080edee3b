/*
 * Calls doCheck with two empty buffers and prints "returned" with its result, so the parent test
 * can tell whether the call ever came back.
 */
package com.dorrotor.license;

/**
 * Child JVM entry for LicenseFactoryTest: runs the license decision as
 * ReflectiveLicense reaches it and prints what it returns.
 */
class CheckerRun
{
	public static void main(String[] args)
	{
		System.out.println("returned " + new JintegraLicenseChecker().doCheck(new StringBuffer(), new StringBuffer()));
	}
}
