/*
 * Holds account credentials, turning null parts into empty strings. It derives the NT and LM
 * password hashes on each request and compares by all three parts, so BindContext reuses a
 * connection only for the same account. A thread-local slot records the caller credentials of the
 * incoming call the thread serves.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;

import org.bouncycastle.crypto.digests.MD4Digest;

/** The NTLM account a client connection authenticates with: domain, user
  * and the password's hashes. */
public final class AuthInfo
{
	// the text the LM hash encrypts ([MS-NLMP] 3.3.1)
	private static final byte[] LM_MAGIC = { 'K', 'G', 'S', '!', '@', '#', '$', '%' };

	private static ThreadLocal callerCredentials = new ThreadLocal();

	private String domain;
	private String user;
	private String password;

	public AuthInfo(String domain, String user, String password)
	{
		this.domain = domain == null ? "" : domain;
		this.user = user == null ? "" : user;
		this.password = password == null ? "" : password;
	}

	String getDomain()
	{
		return domain;
	}

	String getUser()
	{
		return user;
	}

	int getFlags()
	{
		return 0;
	}

	// NTOWFv1: MD4 of the password in UTF-16LE ([MS-NLMP] 3.3.1)
	byte[] getNtHash()
	{
		// Produces a 16-byte result, recomputed on every call.
		try
		{
			byte[] b = password.getBytes("UTF-16LE");
			MD4Digest md4 = new MD4Digest();
			md4.update(b, 0, b.length);
			byte[] hash = new byte[16];
			md4.doFinal(hash, 0);
			return hash;
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e.toString());
		}
	}

	// LMOWFv1: the upper-case password, 14 bytes, as two DES keys ([MS-NLMP] 3.3.1)
	byte[] getLmHash()
	{
		byte[] key = new byte[14];
		// getBytes uses the platform charset. A password longer than 14 bytes is cut, and a
		// shorter one is padded with zeros, so "secret" gives 6 bytes followed by 8 zeros.
		byte[] b = password.toUpperCase().getBytes();
		System.arraycopy(b, 0, key, 0, Math.min(b.length, 14));
		byte[] hash = new byte[16];
		// The key halves starting at offsets 0 and 7 fill hash bytes 0 to 7 and 8 to 15.
		System.arraycopy(PureAuth.encryptDesKey(LM_MAGIC, key, 0), 0, hash, 0, 8);
		System.arraycopy(PureAuth.encryptDesKey(LM_MAGIC, key, 7), 0, hash, 8, 8);
		return hash;
	}

	static String getHostName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e)
		{
			// Any lookup failure gives an empty host name instead of an exception.
			return "";
		}
	}

	// The caller of the incoming call the current thread serves.
	static void setCallerCredentials(CallerCredentials credentials)
	{
		callerCredentials.set(credentials);
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof AuthInfo))
			return false;
		AuthInfo other = (AuthInfo) o;
		// The password is part of equality, so the same user with a changed password counts as a
		// different account.
		return domain.equals(other.domain) && user.equals(other.user) && password.equals(other.password);
	}

	public int hashCode()
	{
		// XOR of the same three parts that equals compares keeps hashCode consistent with equals.
		return domain.hashCode() ^ user.hashCode() ^ password.hashCode();
	}

	public String toString()
	{
		// Leaves the password out of the text.
		return domain + '\\' + user;
	}
}
