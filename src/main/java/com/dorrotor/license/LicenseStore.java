/*
 * Serializes an object, passes the serialized bytes to the signature helper, then registers this
 * store and, if a non-empty license text is found, runs a JintegraLastCheck$IntChk on it.
 * Exceptions raised along the way are logged rather than thrown to the caller.
 */
package com.dorrotor.license;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

/**
 * Serializes an object and starts the background license check.
 */
public class LicenseStore implements LicenseCommand
{
	protected LicenseStore()
	{ 
		
	}

	protected void storeObject(Object item)
	{
		try {
			ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
			ObjectOutputStream objectStream = new ObjectOutputStream(byteArray);
			objectStream.writeObject(item);
			JintegraHelpers.computeSignature(com.dorrotor.license.Acme.Crypto.a.c(byteArray.toByteArray()));
			
			LicenseEntry licenseEntry;
			licenseEntry = (LicenseEntry)Container.getValue(decode(""));
			JintegraHelpers.register(this);
			String licenseText = JintegraHelpers.lookup(decode(""));
			if (licenseText == null || licenseText.equals(""))
				return;
			// Run the check in the background, or inline if no thread can be started
			JintegraLastCheck$IntChk intChk = new JintegraLastCheck$IntChk(this);
            // The check reads the license text from its payload field, so it must be set before
            // the check runs.
            intChk.payload = licenseText;
            try {
                Thread licenseThread = new Thread(intChk);
                // As a daemon, the thread does not keep the JVM alive while the check is still
                // running.
                licenseThread.setDaemon(true);
                licenseThread.start();
            } catch (Throwable e) {
                intChk.run();
            }
		} catch (Exception e1) {
			JintegraHelpers.logError(e1);
		}
	}

	// Reverses the XOR masking applied to the string constants
	private static String decode(String text)
	{
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key repeats every five characters, and XOR undoes itself: 'A' (65) at index 0
			// becomes 65 ^ 79 = 14, and 14 ^ 79 gives 65 again.
			switch (i % 5) {
			case 0: key = 79; break;
			case 1: key = 80; break;
			case 2: key = 71; break;
			case 3: key = 28; break;
			default: key = 76; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
