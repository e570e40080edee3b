package com.dorrotor.license;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Base class for the individual license type checks.  It provides helpers
 * for inspecting the current stack trace and for date calculations.
 */
abstract class LicenseChecker
{
	//list of entries in the stack trace
	protected Vector entries = new Vector();
	
	//separator used to split the stack trace into entries
	protected String lineSeparator = "";

	/**
	 * Performs the check specific to the license type.
	 */
	public abstract boolean doCheck(StringBuffer key, StringBuffer licenses);

	// Falls back to a newline separator when the system property cannot be read
	protected LicenseChecker()
	{
		try {
			lineSeparator = System.getProperty(decode(""));
		} catch (Exception ne) {
			lineSeparator = "\n";
		}
	}

	// Capture the stack trace entries one by one
	protected void captureStackTrace()
	{
    	entries.removeAllElements();
		Throwable t = new Exception();

		ByteArrayOutputStream os = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(os);

        t.fillInStackTrace();
        t.printStackTrace(pw);
        pw.flush();
        addLines(os.toString()); 
	}

	/**
	 * Breaks up the stack trace into its individual entries.
	 */
	private void addLines(String data)
    {
        StringTokenizer st = new StringTokenizer(data, lineSeparator);

        while (st.hasMoreTokens())
        {
            String item = st.nextToken();
            entries.addElement(item);
        }
    }

	/**
	 * Walk the stack trace to see if any of the entries equal or contain
	 * the given entry.
	 */
	protected boolean containsEntry(String entry)
	{
		for (int i = 0; i < entries.size(); i++) {
			String nextEntry = (String)entries.elementAt(i);
			if (nextEntry.equals(entry))
				return true;
			// Also look for the entry inside longer stack trace lines.
			if (entry.length() <= nextEntry.length()) {
				for (int k = 0; k <= nextEntry.length() - entry.length(); k++) 
					if (nextEntry.substring(k, entry.length() + k).equals(entry))
						return true;
			}
		}
		return false;
	}
	
	//check expiration status
	protected boolean isExpired(String timeStamp, int days)
	{
		try {
			//know when the license start date is
			Date endDate = new Date(Long.parseLong(timeStamp));
			//know the current time
			Date today = new Date();
			long difference = today.getTime() - endDate.getTime();
			if (difference / 1000 > days * 24L * 60 * 60)
				return true;
			else
				return false;
		} catch (Exception nfe) {
			JintegraHelpers.logError(nfe);
		}
		return true;
	}
	
	protected int daysSince(String timeStamp){
		int days=0;
		try{
			//know when the license start date is
			Date endDate = new Date(Long.parseLong(timeStamp));
			//know the current time
			Date today = new Date();
			long difference = (today.getTime()) - (endDate.getTime());
			days=(int)(difference/1000/60/60/24);  // 60 sec in a min, 60 mins in an hour, 24 hours in a day.  
		}catch (NumberFormatException nfe) {
				JintegraHelpers.logError(nfe);
		}
		return days;
	}

	// Reverses the XOR masking applied to the string constants
	private static String decode(String text)
	{
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0: key = 71; break;
			case 1: key = 37; break;
			case 2: key = 43; break;
			case 3: key = 34; break;
			default: key = 109; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}

}
