/*
 * Adapts a COM enumerator to java.util.Enumeration by calling a vtable method that asks for one
 * item at a time. With prefetchEnabled, the constructor and each nextElement fetch one item ahead,
 * so hasMoreElements is exact. Without it, hasMoreElements stays true until a fetch comes back
 * empty, and that nextElement call throws NoSuchElementException.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/** Enumerates the items returned one at a time by a COM enumerator object. */
public class VariantEnumeration extends com.lantelio.jintegra.Dispatch implements Enumeration
{
	/**
	 * With prefetch this is exact; without it, it turns false only on the call that finds the end.
	 */
	private boolean hasMore = true;
	private Object nextItem = null;
	/**
	 * Set once at class load from SystemSettings.
	 */
	static boolean prefetchEnabled = false;
	static {
		try
		{
			// Loads a class by name during class initialisation; any failure is ignored.
			Class.forName(xorDecode(""));
		}
		catch ( Throwable t ) {}
		prefetchEnabled = SystemSettings.isPrefetchEnabled();
	}
   protected String getJintegraVersion()
   {
      return ErrorMessages.INTERNAL_VERSION;
   }
   public VariantEnumeration(Object comObject) throws IOException
   {
      super(comObject, xorDecode(""));
      // With prefetch, an empty enumerator reports false from hasMoreElements straight away.
      if (prefetchEnabled)
      {
         nextItem = fetchNext();
         hasMore = nextItem != null;
      }
   }
	/** Returns true if the enumerations contains more objects. */
   public boolean hasMoreElements()
   {
      return hasMore;
   }
	/** Returns the next object in the enumeration. */
   public Object nextElement() throws NoSuchElementException
   {
      if (!hasMore)
      {
         throw new NoSuchElementException();
      }
      else if (prefetchEnabled)
      {
         // Returns the item fetched earlier and fetches the next one ahead.
         Object rc = nextItem;
         nextItem = fetchNext();
         if (nextItem == null) hasMore = false;
         return rc;
      } else {
         // Without prefetch, the end is found only here, so this call throws instead of returning.
         Object rc = fetchNext();
         if (rc == null)
         {
            hasMore = false;
            throw new NoSuchElementException();
         }
         else
            return rc;
      }
   }
   /**
    * Returns the next item, or null when the enumerator returns zero items or the call fails with
    * IOException; a null item is therefore treated as the end.
    */
   private Object fetchNext()
   {
      Object [] compressedVariant = new Object[]{null};
      Object [] replyVariant = new Object[]{null};
      int [] noOfItemsReturned = new int[]{0};
      // Asks for one item and passes single-element arrays as holders that the call fills with the
      // item, the count returned and a further value.
      Object[] args = new Object[] {new Integer(1), replyVariant, noOfItemsReturned, compressedVariant};
      try
      {
         vtblInvoke(xorDecode(""), 3, args);
         if (noOfItemsReturned[0] == 0) return null;
	 // When the item comes back as an array, its first element is the item.
	 if (replyVariant[0] instanceof Object[]) return ((Object[])replyVariant[0])[0]; else return replyVariant[0];
      }
      catch (IOException ioe)
      {
         return null;
      }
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
					c = 'x';
					break;
				case 1:
					c = 88;
					break;
				case 2:
					c = 124;
					break;
				case 3:
					c = 85;
					break;
					default:
					c = '\021';
			}
			b[x] ^= c;
		}
		return new String(b);
	}
}
