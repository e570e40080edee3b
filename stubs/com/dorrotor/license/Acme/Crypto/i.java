// Stand-in for the MD5 hash class of the embedded third-party crypto
// library: MD5 from the JDK's MessageDigest (see g).
package com.dorrotor.license.Acme.Crypto;

public class i extends g {
    public i() {
        super("MD5");
    }
}
