package com.dorrotor.license;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A wrapper around java.util.Vector that has no public constructors and
 * methods; every method requires a LicenseCommand instance as a guard
 * argument.
 */
class SecureVector
{
	private Vector elements = null;

	protected SecureVector()
	{
		elements = new Vector();
	}

	protected SecureVector(int initialCapacity)
	{
		elements = new Vector(initialCapacity);
	}

	protected SecureVector(int initialCapacity, int capacityIncrement)
	{
		elements = new Vector(initialCapacity, capacityIncrement);
	}

	protected int size(Object obj)
	{
		checkType(obj);
		return elements.size();
	}

	protected boolean isEmpty(Object obj)
	{
		checkType(obj);
		return elements.isEmpty();
	}

	protected Enumeration elements(Object obj)
	{
		checkType(obj);
		return elements.elements();
	}

	protected Object elementAt(Object obj, int index)
	{
		checkType(obj);
		return elements.elementAt(index);
	}

	protected void addElement(Object denoter, Object obj)
	{
		checkType(denoter);
		elements.addElement(obj);
	}

	private void checkType(Object obj)
	{
		if (!(obj instanceof LicenseCommand))
			throw new RuntimeException(decode(""));
	}

	// Reverses the XOR masking applied to the string constants
	private static String decode(String text)
	{
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0: key = 4; break;
			case 1: key = 125; break;
			case 2: key = 44; break;
			case 3: key = 46; break;
			default: key = 50; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
