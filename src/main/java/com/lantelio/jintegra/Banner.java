/*
 * Builds the version banner from translated message parts once, when the class loads. It prints
 * the banner to standard error on the first printBanner call only.
 */
package com.lantelio.jintegra;

/** Version banner settings. */
public class Banner
{
	final static boolean isRunFromCDROM = false;

	final static boolean optionD = false;

	final static boolean optionV = false;

	final static boolean optionN = false;

	final static boolean optionIH = false;

	final static boolean optionIX = false;

	final static boolean isLoggingReduced = false;

	final static boolean reservedFlag = false;

	/** whether the banner still has to be printed */
	static boolean printBanner = true;

	static final long RELEASE_DATE = 891612800000L;

	/**
	 * Static fields initialize in textual order, so versionTitle exists before versionMessage uses
	 * it.
	 */
	static final String versionTitle = ErrorMessages.CONFIG_VERSION + 
		(decryptString("") + ErrorMessages.REDUCED_LOGGING + ")");

	/** The banner text */
	static final String versionMessage = ErrorMessages.translate(ErrorMessages.CONFIG_BANNER,
		versionTitle);

	/**
	 * XORs each char with one of five constants chosen by its index modulo 5; for example, index 7
	 * uses case 2. The pattern repeats every five chars, and applying it twice restores the input.
	 */
	private static String decryptString(String s) {
		char[] cs = s.toCharArray();
		int l = cs.length;
		for(int i=0; i < l; ++i)
		{
			int m = i % 5;
			char c;
			switch (m)
			{
				case 0:
					c = (char)(cs[i] ^ 107);
					cs[i] = c;
					break;
				case 1:
					c = (char)(cs[i] ^ 44);
					cs[i] = c;
					break;
				case 2:
					c = (char)(cs[i] ^ 121);
					cs[i] = c;
					break;
				case 3:
					c = (char)(cs[i] ^ 97);
					cs[i] = c;
					break;
				default:
					c = (char)(cs[i] ^ 123);
					cs[i] = c;
					break;
			}
		}
		return new String(cs);
	}

	/**
	 * Prints the banner once
	 */
	public static void printBanner()
	{
		// Clears the flag after printing, so later calls do nothing.
		if(printBanner)
		{
			System.err.println(versionMessage);
			printBanner = false;
			return;
		}
	}
}
