/*
 * provider and methodName start as null, so readers must check them before use. attributeValue
 * starts empty.
 */
package com.dorrotor.license;

/**
 * The license provider named by the license file: the class to
 * instantiate and the method that performs the check.
 */
class LicenseEntry
{
	protected String provider = null;
	protected String methodName = null;
	protected String attributeValue = "";
}
