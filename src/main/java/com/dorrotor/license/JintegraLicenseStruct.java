/*
 * Plain holder of license fields. They start as empty strings and zero rather than null.
 */
package com.dorrotor.license;

/**
 * The values of one product's license text.
 */
class JintegraLicenseStruct
{
	protected String type = "";
	// license date, in milliseconds
	protected String timeStamp = "";
	// highest version the license covers
	protected String maxVersion = "";
	protected int days = 0;
}
