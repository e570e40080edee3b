// Stand-in for the static helpers of the embedded third-party crypto
// library that turn bytes into text and back, as hex text (the JDK's
// HexFormat).
package com.dorrotor.license.Acme.Crypto;

import java.util.HexFormat;

public class a {
    // bytes as text
    public static String a(byte[] data) {
        return HexFormat.of().formatHex(data);
    }

    // text back to bytes
    public static byte[] b(String text) {
        return HexFormat.of().parseHex(text);
    }

    // a block of bytes as text
    public static String c(byte[] data) {
        return a(data);
    }
}
