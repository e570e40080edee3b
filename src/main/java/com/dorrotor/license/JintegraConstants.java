/*
 * Hands out key material by name, but only to a caller that implements LicenseCommand. Any other
 * caller gets a LicenseException.
 */
package com.dorrotor.license;

/**
 * The key material of the license file, handed out by name to license
 * commands only.  The vendor's values can't be had: none is held, so every
 * name reads as empty.
 */
class JintegraConstants
{
	protected String getValue(String name, Object caller)
	{
		if (!(caller instanceof LicenseCommand))
			throw new LicenseException();
		return "";
	}
}
