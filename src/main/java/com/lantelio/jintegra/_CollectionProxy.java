/*
 * Describes a five-member dispatch interface and registers it under its identifier when the class
 * loads. It also turns a Java object into a dispatch Variant by finding a Collectionable helper
 * that accepts the object and wrapping that helper's enumeration. Class references are loaded
 * through classForName and cached in static fields.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;

/** not for public use. */
public class _CollectionProxy extends com.lantelio.jintegra.Dispatch
{
   /**
    * Helper class names, tried in this order.
    */
   private static final String[] collectionClassNames = {
     xorDecode(""),
     xorDecode("")};
   /**
    * Instantiates each listed class through its no-argument constructor and returns the first
    * whose canHandle accepts source. Any failure, such as a missing class, failed cast or
    * constructor error, skips to the next name; if none accepts, it returns null.
    */
   static Collectionable findCollectionable(Object source)
   {
      for (int i = 0; i < collectionClassNames.length; i++)
      {
         try
         {
            Collectionable collectionable = (Collectionable)Class.forName(collectionClassNames[i]).newInstance();
            if (collectionable.canHandle(source))
               return collectionable;
         }
         catch (Throwable t) {}
      }
      return null;
   }
   static Variant toVariant(Object source) throws IOException
   {
      // A null result means no helper accepts source, and the caller then gets null instead of a
      // Variant.
      Collectionable wrapper = findCollectionable(source);
      if (wrapper != null)
      {
         Enumeration enumeration = wrapper._NewEnum();
         return new com.lantelio.jintegra.Variant(xorDecode(""),
            9, // VT_DISPATCH
            new com.lantelio.jintegra.EnumerationWrapper(enumeration));
      }
      else return null;
   }
   /**
    * Loads the class only if targetClassRef is still null, then caches it there; during static
    * initialisation it is null, so the load runs once.
    */
   public static final Class targetClass = _CollectionProxy.targetClassRef == null ? (_CollectionProxy.targetClassRef = classForName(xorDecode(""))) : _CollectionProxy.targetClassRef;
   
   /**
    * These caches start null. Once memberClassRef is set, every later entry in the descriptor
    * below reuses that same Class object without loading its own name.
    */
   static Class targetClassRef, interfaceClassRef, memberClassRef;
   /**
    * Built during static initialisation; a missing class makes classForName throw
    * NoClassDefFoundError, which fails loading of this class.
    */
   static InterfaceDesc interfaceDesc = new InterfaceDesc(new Uuid(xorDecode("")),
      interfaceClassRef == null ? (interfaceClassRef = classForName(xorDecode(""))) : interfaceClassRef,
      null, 7,
      new MemberDesc[] {
         new MemberDesc(xorDecode(""),
            new Class[] {
               memberClassRef == null ? (memberClassRef = classForName(xorDecode(""))) : memberClassRef
            },
            new Param[] {
               new Param(xorDecode(""), 0x400C, 2, 8, null, null),
               new Param(xorDecode(""), 12, 20, 8, null, null)
            }),
         new MemberDesc(xorDecode(""),
            new Class[] {
               memberClassRef == null ? (memberClassRef = classForName(xorDecode(""))) : memberClassRef,
               memberClassRef == null ? (memberClassRef = classForName(xorDecode(""))) : memberClassRef,
               memberClassRef == null ? (memberClassRef = classForName(xorDecode(""))) : memberClassRef,
               memberClassRef == null ? (memberClassRef = classForName(xorDecode(""))) : memberClassRef
            },
            new Param[] {
               new Param(xorDecode(""), 0x400C, 2, 8, null, null),
               new Param(xorDecode(""), 0x400C, 10, 8, null, null),
               new Param(xorDecode(""), 0x400C, 10, 8, null, null),
               new Param(xorDecode(""), 0x400C, 10, 8, null, null),
               new Param("", 0x18, 8, 0xCDCDCDCD, null, null)
            }),
         new MemberDesc(xorDecode(""),
            new Class[] {},
            new Param[] {
               new Param(xorDecode(""), 3, 20, 8, null, null)
            }),
         new MemberDesc(xorDecode(""),
            new Class[] {
               memberClassRef == null ? (memberClassRef = classForName(xorDecode(""))) : memberClassRef,
            },
            new Param[] {
               new Param(xorDecode(""), 0x400C, 2, 8, null, null),
               new Param("", 0x18, 8, 0xCDCDCDCD, null, null),
            }),
         new MemberDesc(xorDecode(""),
           new Class[] {},
           new Param[] {
               new Param(xorDecode(""), 13, 20, 8, null, null),
            })
       });
   static 
   {
      // Runs after interfaceDesc is built, because static initialisers run in textual order. It
      // adds the descriptor to the shared descriptors map keyed by its id, then registers that id.
      InterfaceDesc.descriptors.put(interfaceDesc.id, interfaceDesc);
      InterfaceDesc.register(interfaceDesc.id);
   }

   protected String getJintegraVersion()
   {
     return ErrorMessages.CONFIG_VERSION ;
   }
   /**
    * Turns the checked ClassNotFoundException into NoClassDefFoundError so that it can be used
    * inside static field initialisers.
    */
   static Class classForName(String name)
   {
      try
      {
         return Class.forName(name);
      }
      catch (ClassNotFoundException e)
      {
         throw new NoClassDefFoundError(e.getMessage());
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
					c = 111;
					break;
				case 1:
					c = 15;
					break;
				case 2:
					c = 87;
					break;
				case 3:
					c = 92;
					break;
					default:
					c = 'O';
			}
			b[x] ^= c;
		}
		return new String(b);
	}
}
