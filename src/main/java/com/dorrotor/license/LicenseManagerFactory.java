package com.dorrotor.license;

/**
 * A factory for LicenseSource instances based upon the given name.
 */
public class LicenseManagerFactory {

	//hide constructor for this class
    private LicenseManagerFactory() {}

    public static LicenseSource createManager(String defaultPName) {
		try
		{
            if (defaultPName.equals(decode("")))
                return new JintegraLicenseManager();
            return null;
		} catch (Exception e) {
			throw new LicenseException(e.getMessage());
		}
        
    }

	// Reverses the XOR masking applied to the string constants
	private static String decode(String text)
	{
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0: key = 55; break;
			case 1: key = 45; break;
			case 2: key = 38; break;
			case 3: key = 77; break;
			default: key = 98; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
