package com.dorrotor.license;

/**
 * The values of one product's license text.
 */
class JintegraLicenseStruct
{
	// license type
	protected String secret = "";
	// license date, in milliseconds
	protected String productCode = "";
	// highest version the license covers
	protected String expiry = "";
	protected int days = 0;
}
