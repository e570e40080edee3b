package com.lantelio.jintegra;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

/**
 * Describes a member.
 * 
 */
public class MemberDesc {
	static Class paramClassRef;

	String name;

	Class[] paramTypes;

	Param[] params;

	Member member;

	boolean deferred;

	Method method;

	Constructor constructor;

	int flags;

	/**
	 * Instantiate a description of a member.
	 */
	public MemberDesc(String name, Class[] paramTypes, Param[] params) {
		this(name, 0, paramTypes, params, false);
	}

	/**
	 * Instantiate a MemberDesc containing a description of a member.
	 * 
	 * @param name
	 *            name of member
	 * @param paramTypes
	 *            parameter types
	 * @param params
	 *            parameter info (in/out etc)
	 * @param deferred
	 *            true to resolve to a field instead of a method
	 */
	public MemberDesc(String name, Class[] paramTypes, Param[] params,
			boolean deferred) {
		this(name, 0, paramTypes, params, deferred);
	}

	/**
	 * Instantiate a MemberDesc containing a description of a member.
	 * 
	 * @param name
	 *            name of member
	 * @param flags
	 *            member flags
	 * @param paramTypes
	 *            parameter types
	 * @param params
	 *            parameter info (in/out etc)
	 */
	public MemberDesc(String name, int flags, Class[] paramTypes,
			Param[] params) {
		this(name, flags, paramTypes, params, false);
	}

	/**
	 * Instantiate a MemberDesc containing a description of a member.
	 * 
	 * @param name
	 *            name of member
	 * @param flags
	 *            member flags
	 * @param paramTypes
	 *            parameter types
	 * @param params
	 *            parameter info (in/out etc)
	 * @param deferred
	 *            true to resolve to a field instead of a method
	 */
	public MemberDesc(String name, int flags, Class[] paramTypes,
			Param[] params, boolean deferred) {
		this.name = name;
		this.paramTypes = paramTypes;
		this.params = params;
		this.deferred = deferred;
		this.flags = flags;
	}

	/**
	 * Find the member.
	 * 
	 * @param theClass
	 *            the Class which this MemberDesc describes
	 * @param isPropertyPut
	 *            true iff this is a property put member
	 * @exception NoSuchMethodException
	 *                if a method could not be found
	 * @exception NoSuchFieldException
	 *                if a field could not be found
	 */
	synchronized public void resolve(Class theClass, boolean isPropertyPut)
			throws NoSuchMethodException, NoSuchFieldException {

		// Find a method if not deferred
		if (!deferred) {
			member = theClass.getMethod(name, paramTypes);

			// Only a property put with a single non-primitive parameter
			// needs further lookup
			if (!isPropertyPut || paramTypes.length != 1 || paramTypes[0].isPrimitive())
				return;

			try {
				// Look for a constructor
				constructor = paramTypes[0]
						.getConstructor((paramClassRef == null ? (paramClassRef = loadClass(decodeText(""))): paramClassRef));

				// Look for the accessor method by name
				Method methods[] = paramTypes[0].getMethods();
				for (int i = 0; i < methods.length; i++) {
					if (methods[i].getName().equals(decodeText(""))) {
						method = methods[i];
						return;
					}
				}
			} catch (NoSuchMethodException e) {
				// No matching constructor
			}
			if (!Dispatch.controlFlag)
				return;
		}

		// Deferred: resolve to a field
		member = theClass.getField(name);
	}

	/**
	 * Return a String representation of this object.
	 * 
	 * @see Object#toString()
	 */
	public String toString() {
		if (paramTypes == null)
			return name + "";

		String result = name + "";
		for (int i = 0; i < paramTypes.length; i++) {
			if (i != 0)
				result += decodeText("");
			result += paramTypes[i];
		}
		return result + "";
	}

	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private static String decodeText(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0, n = chars.length; i < n; i++)
			chars[i] ^= ((i % 5 == 0) ? 111: ((i % 5 == 1) ? 29
					: ((i % 5 == 2) ? 18: ((i % 5 == 3) ? 63: 19))));
		return new String(chars);
	}
}
