/*
 * Holds the domain, user name and authentication result of a connection's caller, fixed at
 * construction, and hands them out through the CallerCredentials getters with no checks or
 * changes.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;

// Who made the calls on one server connection, as its NTLM authentication told.
final class CallerCredentialsImpl implements CallerCredentials {
	private String domain;

	private String user;

	private boolean authenticated;

	CallerCredentialsImpl(String domain, String user, boolean authenticated) {
		this.domain = domain;
		this.user = user;
		this.authenticated = authenticated;
	}

	public String getCallerDomain() {
		return domain;
	}

	public String getCallerUser() {
		return user;
	}

	public boolean isCallerAuthenticated() {
		return authenticated;
	}
}
