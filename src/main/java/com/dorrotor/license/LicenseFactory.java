package com.dorrotor.license;

import com.lantelio.spi.License;

import java.util.Hashtable;

/**
 * Creates instances of license DataObjects and caches them.
 */
public class LicenseFactory
{

	// Licenses that were already loaded, keyed by name.
	protected static Hashtable licenseCache = new Hashtable();

	protected static final String classSuffix = "";
	protected static final String classPrefix = "";

	/**
	 * The main entry point.  This method looks up the license cache and
	 * loads the license on first use.
	 *
	 * If there is an error, a LicenseException is thrown out.
	 */
	public static License getLicense(Class clazz)
	{
		try {
			return findLicense(clazz);
		} catch (Throwable t) {
			JintegraHelpers.logError(t);
			if (t instanceof LicenseException)
				throw new LicenseException(t.getMessage());
			else
				throw new LicenseException(decode(""));
		}
	}

	//Scans the cache for a previously loaded license.  If it is not found
	//and the name is a known one, the license is loaded and cached.
	//If it is found, then the cached license is passed on to the caller.
	private static License findLicense(Class clazz)
	{
		synchronized (licenseCache) {
			String className = clazz.getName();
			className = className.substring(0, className.lastIndexOf(""));
			ReflectiveLicense license = (ReflectiveLicense)licenseCache.get(className);
			if (null == license) {
				try {
					if ( className.equals(decode("")) ||
						 className.equals(decode("")) ) {
                            LicenseSource jrm = LicenseManagerFactory.createManager(decode(""));
							jrm.loadLicenseData();
							license = jrm.instantiateProvider();
							licenseCache.put(className, license);
							return license;
					}
				} catch (Throwable ce) {
					JintegraHelpers.logError(ce);
					if (ce instanceof LicenseException)
						throw new LicenseException(ce.getMessage());
					else
						throw new LicenseException(decode(""));
				}
			} else {
				return license;
			}
		}
		return null;
	}

	// Reverses the XOR masking applied to the string constants
	private static String decode(String text)
	{
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0: key = 63; break;
			case 1: key = 105; break;
			case 2: key = 39; break;
			case 3: key = 47; break;
			default: key = 20; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
