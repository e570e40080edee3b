/*
 * Sends the cookie after the bind request and succeeds only when the returned HRESULT is 0; any
 * other value is thrown as an AutomationException carrying it.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/** IConnectionPoint::Unadvise (opnum 6): ORPCTHIS, the cookie; ORPCTHAT, HRESULT. */
class UnAdvise extends Rpc
{
	long cookie;
	long hresult = 0;

	UnAdvise(Long cookie)
	{
		// A null cookie fails here with a NullPointerException.
		this.cookie = cookie.longValue();
	}

	String getOperationName()
	{
		return null;
	}

	void writeBody(NDRWriter out) throws IOException
	{
		out.beginGroup(null);
		writeBindRequest(out);
		out.writeLowWord(cookie, null, null);
		out.endGroup();
	}

	void readBody(ByteArrayReader in) throws IOException
	{
		in.beginGroup(null);
		readResponse(in);
		hresult = in.readUnsignedInt(null, null);
		if (hresult != 0)
		{
			throw new AutomationException(hresult);
		}
		in.endGroup();
	}

	int getOpnum()
	{
		return 6;
	}
}
