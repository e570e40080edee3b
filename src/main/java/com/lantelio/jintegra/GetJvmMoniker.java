/*
 * Builds a text moniker that lets clients reach this JVM's object, named by Jvm.oid and the
 * activator IPID, at a given host and TCP port. Both entry points use NDRWriter to write a
 * standard IDispatch object reference with one string binding and two security bindings. They
 * Base64-encode the bytes and wrap them in fixed prefix and suffix text. main prints a longer
 * block that also holds the host and port and puts a shorter form on the system clipboard; get
 * only returns the moniker string.
 */
package com.lantelio.jintegra;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;

public class GetJvmMoniker {

    public static void main(String args[]) throws Exception {
        // Exactly two arguments are required; otherwise the usage text is printed and no moniker
        // is built.
        if (args.length != 2) {
            System.out.println(ErrorMessages.HOST_NAME_AND_PORT_NUMBER_MISSING);
            return;
        }
        String host = args[0];
        // A non-numeric port throws NumberFormatException out of main.
        int port = (new Integer(args[1])).intValue();
        DualStringArray dualstringarray = new DualStringArray();
        dualstringarray.addStringBinding(DualStringArray.TAG_STRING_BINDING, (new StringBuffer(String.valueOf(host))).append("[").append(port).append("]").toString()); // host[port], [MS-DCOM] 2.2.19.3
        dualstringarray.addSecurityBinding(10, 65535, "");
        dualstringarray.addSecurityBinding(0, 0, "");
        NDRWriter ndrwriter = new NDRWriter(true, null);
        // Uses the same reference layout as get, so both paths give the same moniker for the same
        // host and port.
        StdObjRef.writeObjRef(ndrwriter, InterfaceIds.IID_IDISPATCH, 4096L, 0L, 7021788454466775370L, Jvm.oid, InterfaceIds.ACTIVATOR_IPID, dualstringarray);
        byte objRef[] = ndrwriter.toByteArray();
        // s1 is the value that get returns for these arguments.
        String s1 = (new StringBuffer(String.valueOf(xorDecode("")))).append(Base64Codec.encode(objRef)).append("").toString();
        String s2 = xorDecode("");
        // s2 through s8 add fixed text around the host, port and moniker, and the result is
        // printed as one string.
        String s3 = (new StringBuffer(String.valueOf(s2))).append(xorDecode("")).append(host).append(xorDecode("")).toString();
        String s4 = (new StringBuffer(String.valueOf(s3))).append(xorDecode("")).append(port).append(xorDecode("")).toString();
        String s5 = (new StringBuffer(String.valueOf(s4))).append(xorDecode("")).toString();
        String s6 = (new StringBuffer(String.valueOf(s5))).append(xorDecode("")).append(s1).append(xorDecode("")).toString();
        String s7 = (new StringBuffer(String.valueOf(s6))).append(xorDecode("")).toString();
        String s8 = (new StringBuffer(String.valueOf(s7))).append(xorDecode("")).toString();
        System.out.println(s8);
        // The clipboard copy holds only the moniker inside its own fixed text, not the host and
        // port block printed above.
        String s9 = (new StringBuffer(String.valueOf(xorDecode("")))).append(s1).append(xorDecode("")).toString();
        String s10 = (new StringBuffer(String.valueOf(s9))).append(xorDecode("")).toString();
        if (!SystemSettings.isClipboardDisabled()) {
            java.awt.datatransfer.StringSelection stringselection = new StringSelection(s10);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringselection, null);
            System.out.println(xorDecode(""));
            // The extra line is printed only when Dispatch.flowFlag is set.
            if (Dispatch.flowFlag)
                System.out.println(xorDecode(""));
        } else {
            System.out.println(xorDecode(""));
        }
        // Exits explicitly, which ends the process even if clipboard access left AWT threads
        // running.
        System.exit(0);
    }

    /**
     * Returns the moniker without printing or touching the clipboard; the declared IOException can
     * only come from the NDRWriter and encoding calls.
     */
    public static String get(String host, int port) throws IOException {
        DualStringArray dualstringarray = new DualStringArray();
        dualstringarray.addStringBinding(DualStringArray.TAG_STRING_BINDING, (new StringBuffer(String.valueOf(host))).append("[").append(port).append("]").toString()); // host[port], [MS-DCOM] 2.2.19.3
        dualstringarray.addSecurityBinding(10, 65535, "");
        dualstringarray.addSecurityBinding(0, 0, "");
        NDRWriter ndrwriter = new NDRWriter(true, null);
        StdObjRef.writeObjRef(ndrwriter, InterfaceIds.IID_IDISPATCH, 4096L, 0L, 7021788454466775370L, Jvm.oid, InterfaceIds.ACTIVATOR_IPID, dualstringarray);
        byte objRef[] = ndrwriter.toByteArray();
        return (new StringBuffer(String.valueOf(xorDecode("")))).append(Base64Codec.encode(objRef)).append("").toString();
    }

    /**
     * Same position-modulo-5 XOR scheme as in the classes above, with this class's own key chars,
     * and it is its own inverse.
     */
    private static String xorDecode(String s) {
        char ac[] = s.toCharArray();
        int i = ac.length;
        for (int j = 0; j < i; j++) {
            char c;
            switch (j % 5) {
                case 0:
                    c = '\001';
                    break;

                case 1:
                    c = 'L';
                    break;

                case 2:
                    c = '\\';
                    break;

                case 3:
                    c = '<';
                    break;

                default:
                    c = '\007';
                    break;
            }
            ac[j] = (char) (ac[j] ^ c);
        }

        return new String(ac);
    }

}
