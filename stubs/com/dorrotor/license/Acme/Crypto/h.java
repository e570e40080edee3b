// Stand-in for a hash class of the embedded third-party crypto library:
// SHA-1 from the JDK's MessageDigest (see g).
package com.dorrotor.license.Acme.Crypto;

public class h extends g {
    public h() {
        super("SHA-1");
    }
}
