// Stand-in for the cipher class of the embedded third-party crypto library
// (a block cipher keyed by a string, used as IDEA).  It hands the work on to
// BouncyCastle's IDEA engine, run in 8-bit CFB mode so that any length of
// data is encrypted in place of the same length.
package com.dorrotor.license.Acme.Crypto;

import org.bouncycastle.crypto.engines.IDEAEngine;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.CFBModeCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class f {
    private final byte[] key = new byte[16];

    // the characters of the key string are folded into the 16-byte IDEA key
    public f(String keyText) {
        for (int i = 0; i < keyText.length(); i++)
            key[i % key.length] ^= (byte) keyText.charAt(i);
    }

    // encrypts len bytes of in, from inOff, into out at outOff
    public void c(byte[] in, int inOff, byte[] out, int outOff, int len) {
        run(true, in, inOff, out, outOff, len);
    }

    // decrypts len bytes of in, from inOff, into out at outOff
    public void d(byte[] in, int inOff, byte[] out, int outOff, int len) {
        run(false, in, inOff, out, outOff, len);
    }

    private void run(boolean encrypt, byte[] in, int inOff, byte[] out, int outOff, int len) {
        CFBModeCipher cipher = CFBBlockCipher.newInstance(new IDEAEngine(), 8);
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), new byte[8]));
        cipher.processBytes(in, inOff, len, out, outOff);
    }
}
