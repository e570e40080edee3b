/*
 * Checked IOException carrying an HRESULT, an optional source and a description. The description
 * also becomes the exception message.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * A COM error: an HRESULT with the texts of its EXCEPINFO ([MS-OAUT] 2.2.34).
 * Travels as a fault status, as EXCEPINFO or in the error extension of ORPCTHAT.
 */
public class AutomationException extends IOException
{
	long code;
	String source;
	String description;

	public AutomationException(long code)
	{
		// With no description, getMessage and getDescription both return null, and so does
		// getSource.
		this(code, null);
	}

	public AutomationException(long code, String description)
	{
		super(description);
		this.code = code;
		this.description = description;
	}

	AutomationException(long code, String source, String description)
	{
		this(code, description);
		this.source = source;
	}

	/** The HRESULT. */
	public long getCode()
	{
		return code;
	}

	public String getSource()
	{
		return source;
	}

	public String getDescription()
	{
		return description;
	}

	/** The exception a served call reports back to its caller. */
	static AutomationException wrap(AutomationException e)
	{
		// Returns the same instance unchanged.
		return e;
	}
}
