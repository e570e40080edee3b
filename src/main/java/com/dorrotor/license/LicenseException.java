/*
 * Unchecked exception, so license checks can throw it through methods that declare nothing. Both
 * constructors only pass through to RuntimeException.
 */
package com.dorrotor.license;

/**
 * Thrown when no license permits the use of a product.
 */
public class LicenseException extends RuntimeException
{
	// switches the license tool to its alternative flow; always off
	public static final boolean controlFlag = false;

	public LicenseException()
	{
	}

	public LicenseException(String message)
	{
		super(message);
	}
}
