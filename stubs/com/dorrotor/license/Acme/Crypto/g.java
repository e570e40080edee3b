// Stand-in for the hash base class of the embedded third-party crypto
// library.  It hands the work on to the JDK's MessageDigest; the hash is
// computed once and can be read any number of times.
package com.dorrotor.license.Acme.Crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public abstract class g {
    private final MessageDigest digest;
    private byte[] hash = null;

    protected g(String algorithm) {
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    // adds len bytes of data, from off
    public void d(byte[] data, int off, int len) {
        digest.update(data, off, len);
        hash = null;
    }

    // adds the characters of a string
    public void d(String text) {
        byte[] data = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        d(data, 0, data.length);
    }

    // the hash of all that was added; repeated calls give the same bytes
    public byte[] d() {
        if (hash == null)
            hash = digest.digest();
        return hash.clone();
    }

    // the hash as hex text
    public String toString() {
        return HexFormat.of().formatHex(d());
    }
}
