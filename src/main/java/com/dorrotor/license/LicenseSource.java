/*
 * Pairs loading license data with creating the ReflectiveLicense that checks it.
 */
package com.dorrotor.license;

/**
 * A source of license data and of the license that checks it.
 */
interface LicenseSource
{
	void loadLicenseData();

	ReflectiveLicense instantiateProvider();
}
