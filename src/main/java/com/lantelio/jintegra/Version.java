/*
 * Prints the banner, then labelled lines of JVM system property values; the two getters return
 * fixed version strings.
 */
package com.lantelio.jintegra;

/** Utility to print version information. */
public final class Version
{
   public static void main(String[] args) throws Exception
   {
      System.out.println(Banner.versionMessage);
      System.out.println("");
      try
      {
         // Each line joins a label with system property values read at run time; the fifth line
         // joins three of them.
         System.out.println(new StringBuffer().append(xorDecode("")).append(ErrorMessages.IS).append(" ").append(System.getProperty(xorDecode(""))).toString());
         System.out.println(new StringBuffer().append(xorDecode("")).append(ErrorMessages.IS).append(" ").append(System.getProperty(xorDecode(""))).toString());
         System.out.println(new StringBuffer().append(xorDecode("")).append(ErrorMessages.IS).append(" ").append(System.getProperty(xorDecode(""))).toString());
         System.out.println(new StringBuffer().append(xorDecode("")).append(System.getProperty(xorDecode(""))).toString());
         System.out.println(new StringBuffer().append(xorDecode("")).append(ErrorMessages.IS).append(" ").append(System.getProperty(xorDecode(""))).append("").append(System.getProperty(xorDecode(""))).append("").append(System.getProperty(xorDecode(""))).toString());
      }
      catch (Throwable t)
      {
         // Any Throwable while building the lines, such as a SecurityException from getProperty,
         // prints this fixed message instead.
         System.out.println(ErrorMessages.CANNOT_GET_JVM_VERSION_INFO);
      }
   }
	/** Returns the version string. */
   public static String getVersion()
   {
      return Banner.versionTitle;
   }
	/** Returns the internal version string. */
   public static String getRootVersion()
   {
      return ErrorMessages.ROOT_VERSION;
   }
	/**
	 * XORs each character with one of five constants chosen by its position modulo 5 and returns
	 * the result.
	 */
	private static String xorDecode(String Bytes)
	{
		int c;

		char [] b = Bytes.toCharArray();
		char b2 [] = b;
		int len = b2.length;

		for(int x=0;x<len;++x)
		{
			switch(x%5)
			{
				case 0:
					c = 104;
					break;
				case 1:
					c = 93;
					break;
				case 2:
					c = 115;
					break;
				case 3:
					c = 13;
					break;
					default:
					c = 'C';
			}
			b[x] ^= c;
		}
		return new String(b);
	}

}
