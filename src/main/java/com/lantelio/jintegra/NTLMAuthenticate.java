/*
 * Splits the configured account into domain, user and password, issues a random 8-byte challenge
 * in negotiate, and in authenticate compares the client's 24-byte NT or LM answer with the ones
 * PureAuth computes for that challenge; negotiate must come first.
 */
package com.lantelio.jintegra;

import java.security.SecureRandom;
import java.util.Arrays;

// Server check of a client's NTLMv1 answer ([MS-NLMP] 3.3.1) against the
// account of the server's setting, written "domain\\user:password".
final class NTLMAuthenticate
{
	private static SecureRandom random = new SecureRandom();

	private String domain;
	private String user;
	private AuthInfo account;
	private byte[] challenge;

	NTLMAuthenticate(String credentials)
	{
		int colon = credentials.indexOf(':');
		String name = colon < 0 ? credentials : credentials.substring(0, colon);
		String password = colon < 0 ? "" : credentials.substring(colon + 1);
		int slash = name.indexOf('\\');
		domain = slash < 0 ? "" : name.substring(0, slash);
		user = name.substring(slash + 1);
		account = new AuthInfo(domain, user, password);
	}

	// The server challenge of the CHALLENGE message.
	byte[] negotiate()
	{
		// A new challenge each call replaces the previous one, so only the latest challenge is
		// accepted.
		challenge = new byte[8];
		random.nextBytes(challenge);
		return challenge;
	}

	String getServerName()
	{
		return domain;
	}

	boolean authenticate(String domain, String user, byte[] ntResponse, byte[] lmResponse)
	{
		// Fails without any DES work when no challenge is pending or the domain or user differs,
		// compared ignoring case.
		if (challenge == null || !this.user.equalsIgnoreCase(user)
				|| !this.domain.equalsIgnoreCase(domain))
		{
			Log.logInfo(ErrorMessages.DOMAIN_USER_PASSWORD_INCORRECT);
			return false;
		}
		PureAuth expected = new PureAuth(account);
		// Either answer passes on its own: a matching 24-byte NT response, or failing that a
		// matching 24-byte LM response; answers of any other length are not compared.
		if ((ntResponse.length == 24 && Arrays.equals(ntResponse, expected.ntResponseForChallenge(challenge)))
				|| (lmResponse.length == 24 && Arrays.equals(lmResponse, expected.computeLmResponse(challenge))))
			return true;
		Log.logInfo(ErrorMessages.DOMAIN_USER_PASSWORD_INCORRECT);
		return false;
	}

	void close()
	{
		// Clearing the challenge makes every later authenticate fail until negotiate runs again.
		challenge = null;
	}
}
