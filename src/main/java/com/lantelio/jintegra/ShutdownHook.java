/*
 * When run, writes a debug line, calls Cleaner.releaseAll, then writes a second debug line, so the
 * log shows where the release starts and ends.
 */
package com.lantelio.jintegra;

/**
 * Releases all objects held by the Cleaner.
 */
class ShutdownHook extends Thread
{
	public void run()
	{
		Log.debugOutput(decryptString(""));
		Cleaner.releaseAll();
		Log.debugOutput(decryptString(""));
	}

	/**
	 * Works like the other decode helpers (XOR by index mod 5), but with its own five values.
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
					c = (char)(cs[i] ^ 93);
					cs[i] = c;
					break;
				case 1:
					c = (char)(cs[i] ^ 123);
					cs[i] = c;
					break;
				case 2:
					c = (char)(cs[i] ^ 25);
					cs[i] = c;
					break;
				case 3:
					c = (char)(cs[i] ^ 109);
					cs[i] = c;
					break;
				default:
					c = (char)(cs[i] ^ 50);
					cs[i] = c;
					break;
			}
		}
		return new String(cs);
	}
}
