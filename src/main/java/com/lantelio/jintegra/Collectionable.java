/*
 * Lets a Java collection serve the VB Collection members; key, before and after are plain Objects,
 * so each implementation decides what a key is.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;

/** A Java collection served as a VB collection (Item, Add, Count, Remove, _NewEnum). */
public interface Collectionable
{
	/**
	 * Tells whether this implementation can serve the given object as a collection.
	 */
	boolean canHandle(Object object);

	void add(Object item, Object key, Object before, Object after) throws AutomationException;

	int count() throws AutomationException;

	Enumeration _NewEnum() throws AutomationException;

	Object item(Object key) throws AutomationException;

	void remove(Object key) throws AutomationException;
}
