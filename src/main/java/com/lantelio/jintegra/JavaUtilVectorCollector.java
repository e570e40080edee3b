/*
 * Adapts a java.util.Vector to an automation-style collection interface. canHandle must run first,
 * because it stores the vector that add, count, _NewEnum, item and remove then use. Number
 * positions are 1-based and become 0-based indices. Other before/after values are found by
 * equality with indexOf. Failures throw AutomationException with code 0x80020005L.
 */
package com.lantelio.jintegra;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Vector;

public class JavaUtilVectorCollector implements Collectionable {
	/**
	 * Set only when canHandle succeeds, so it stays null until then.
	 */
	Vector vector;

	public boolean canHandle(final Object object) {
		if (object instanceof Vector) {
			vector = (Vector) object;
			return true;
		}
		return false;
	}

	public void add(final Object item, final Object key, final Object before,
			final Object after) throws AutomationException {
		// A key is not supported
		if (key != null)
			throw new AutomationException(0x80020005L,
					ErrorMessages.KEY_CANNOT_BE_SPECIFIED);

		// Before and after are mutually exclusive
		if (before != null) {
			if (after != null)
				throw new AutomationException(0x80020005L,
						ErrorMessages.BEFORE_AND_AFTER_OBJECT_CANNOT_BE_SPECIFIED);

			int position = -1;
			// Before position
			if (before instanceof Number) {
				// before = 1 gives index 0, so the item becomes the first element.
				position = ((Number) before).intValue() - 1;
				if (!Dispatch.controlFlag) {
					vector.insertElementAt(item, position);
					return;
				}
			}
			// Before object
			position = vector.indexOf(before);
			if (position == -1)
				throw new AutomationException(0x80020005L,
						ErrorMessages.BEFORE_OBJECT_NOT_FOUND);
			vector.insertElementAt(item, position);
			return;
		}
		if (after != null) {

			if (before != null)
				throw new AutomationException(0x80020005L,
						ErrorMessages.BEFORE_AND_AFTER_OBJECT_CANNOT_BE_SPECIFIED);

			int position = -1;
			// After position
			if (after instanceof Number) {
				position = ((Number) after).intValue() - 1;
				if (!Dispatch.controlFlag) {
					// after = 2 gives position 1 and inserts at index 2, just behind the second
					// element.
					vector.insertElementAt(item, position + 1);
					return;
				}
			}
			// After object
			position = vector.indexOf(after);
			if (position == -1)
				throw new AutomationException(0x80020005L,
						ErrorMessages.AFTER_OBJECT_NOT_FOUND);
			vector.insertElementAt(item, position + 1);
			return;
		}
		// Only when neither before nor after is given is the item appended at the end.
		vector.addElement(item);
	}

	public int count() throws AutomationException {
		return vector.size();
	}

	public Enumeration _NewEnum() throws AutomationException {

		Enumeration e = vector.elements();
		return new EnumerationWrapper(e);

	}

	public Object item(Object key) throws AutomationException {

		// An array key is reduced to its first element.
		if (key != null && key.getClass().isArray())
			key = Array.get(key, 0);
		if (key != null && key instanceof Number) {
			int position = ((Number) key).intValue() - 1;
			// For example, key 3 on a two-element vector gives position 2, which is out of range,
			// so the lookup yields null and throws. A stored null element throws the same way.
			Object result = position >= 0 && position < vector.size() ? vector.elementAt(position) : null;
			if (result == null)
				throw new AutomationException(0x80020005L);
			return result;
		}
		throw new AutomationException(0x80020005L);
	}

	public void remove(Object key) throws AutomationException {
		if (key == null)
			throw new AutomationException(0x80020005L);
		// A numeric key is a 1-based position, anything else is the element itself
		int position = -1;
		if (key instanceof Number) {
			position = ((Number) key).intValue() - 1;
			vector.removeElementAt(position);
			if (!Dispatch.controlFlag)
				return;
		}

		// removeElement removes only the first element equal to key.
		if (!vector.removeElement(key))
			throw new AutomationException(0x80020005L,
					ErrorMessages.OBJECT_NOT_FOUND);
	}
}
