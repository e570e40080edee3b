/*
 * Deciphers license text in two steps. It passes the text through a.b, then has an f built from
 * the stored key write data.length bytes into a buffer of the same size. That buffer is decoded
 * with the platform charset.
 */
package com.dorrotor.license;

import com.dorrotor.license.Acme.Crypto.a;
import com.dorrotor.license.Acme.Crypto.f;

/**
 * Decrypts the values of the license file: hex text, enciphered with
 * the string key.
 */
class JintegraCrypto
{
	private String key;

	protected JintegraCrypto(String key)
	{
		this.key = key;
	}

	protected String decrypt(String text)
	{
		byte[] data = a.b(text);
		byte[] plain = new byte[data.length];
		new f(key).d(data, 0, plain, 0, data.length);
		return new String(plain);
	}
}
