package com.dorrotor.license;

import java.util.Hashtable;

/**
 * The key material of the license file, handed out by name to license
 * commands only.
 */
class JintegraConstants
{
	private Hashtable values = new Hashtable();

	protected JintegraConstants()
	{
		values.put("licenseText", JintegraHelpers.licenseText);
		values.put("productText", JintegraHelpers.productText);
		values.put("vendorText", JintegraHelpers.vendorText);
	}

	protected String getValue(String name, Object caller)
	{
		if (!(caller instanceof LicenseCommand))
			throw new LicenseException();
		return (String)values.get(name);
	}
}
