package com.dorrotor.license;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Parses and describes the product specific part of a license text.
 */
class JintegraProductSpecificLicenseImpl
{
	protected String productName = "";
	protected String productVersion = "";
	protected String licenseEdition = "";
		
	protected String licensee = "";
	protected String licenseKey = "";
	protected String productId = "";
	protected String productCode = "";
	protected String primaryKey = "";
	protected String secondaryKey = "";
	protected JintegraLicenseStruct licenseData = new JintegraLicenseStruct();
	protected String issuer = "";
	protected String contact = "";
	protected String licenseText = "";
	protected int seatCount = 0;
	protected int maxVersionIndex = 0;

	/**
	 * Parse the text of the license.
	 *
	 * The tokens are, in order: the license signature, the license type
	 * (optionally followed by the number of seats), the license date,
	 * the highest version covered and a number of days.  Further tokens are ignored.
	 */
	protected void parseLicense(String license)
	{
		licenseText = license;
		StringTokenizer st = new StringTokenizer(licenseText, "");
		int count = 0;
		while (st.hasMoreTokens()) {
			String item = st.nextToken();
			
			switch (count++) {
			case 0: // License signature
				if (!item.equals(JintegraHelpers.computeSignature(productName + "" + productVersion)))
					throw new LicenseException(decode(""));
				break;
			case 1: // License type, optionally carrying the number of seats
				if (item.charAt(0) == 'T') {
					StringTokenizer typeTokens = new StringTokenizer(item, "");
					int i = 1;
					while (typeTokens.hasMoreTokens()) {
						String value = typeTokens.nextToken();
						if (i == 1) {
							item = value;
						}
						if (i == 2) { // Get the number of seats
							try	{
								seatCount = Integer.valueOf(value).intValue();
							} catch (Exception e) {}
						}
						i++;
					}
				}
				licenseData.type = item;
				if (item.equalsIgnoreCase(decode("")))
					Container.put(decode(""), new Object());
				break;
			case 2:
				// get the date of the license
				licenseData.timeStamp = item;
				try	{ // see if it is already a timestamp
					Long.parseLong(item);
				} catch (NumberFormatException e) {
					// otherwise parse it as a date
					try {
						DateFormat df = DateFormat.getDateInstance(
						                        DateFormat.LONG,
												new Locale("en","US"));
						Date date = df.parse(item);
						licenseData.timeStamp = date.getTime() + "";
					} catch (Exception ne) {}
				}
				break;
			case 3:
				licenseData.maxVersion = item;
				maxVersionIndex = JintegraHelpers.parseVersion(licenseData.maxVersion);
				break;
			case 4:
				int days = 0;
				if (licenseData.type.equalsIgnoreCase(decode("")) ||
						licenseData.type.equalsIgnoreCase(decode(""))) {
					Container.put(decode(""), new Object());
					Container.put(decode(""), new Integer(java.lang.Integer.MAX_VALUE));
					Container.put(decode(""), new Object());
					licenseData.days = java.lang.Integer.MAX_VALUE;
				} else {
					try	{
						if (item.equalsIgnoreCase("")) {
							Container.put(decode(""), new Object());
							Container.put(decode(""), new Integer(java.lang.Integer.MAX_VALUE));
							break;
						}
						days = (new Integer(item)).intValue();
						if (days < 1000) days = 1000; // enforce the minimum number of days
						licenseData.days = days;
						Container.put(decode(""), new Integer(days));
					} catch (Exception e) {}
				}
				break;
			}
		}
	}

	/**
	 * Returns a readable representation of the parameters in this
	 * license.
	 */
	public String toString()
	{
		Date licenseDate = new Date(Long.parseLong(licenseData.timeStamp));
		String buffer = "";
		buffer += decode("") + productName;
		buffer += decode("") + productVersion;
		buffer += decode("") + DateFormat.getDateInstance(DateFormat.LONG).format(licenseDate);
		buffer += decode("") + licenseData.type;
		if (seatCount > 0)
			buffer += decode("") +seatCount;
		buffer += decode("") + licenseData.maxVersion;
		if (licenseData.type.equals(decode("")))
			buffer += decode("") + licenseData.days + decode("");
		return buffer;
	}

	// The constructor
	protected JintegraProductSpecificLicenseImpl()
	{
	}

	// Reverses the XOR masking applied to the string constants
	private static String decode(String text)
	{
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0: key = 72; break;
			case 1: key = 90; break;
			case 2: key = 69; break;
			case 3: key = 117; break;
			default: key = 40; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}

}
