/*
 * Loads license data from a resource and builds a ReflectiveLicense that calls a method on a
 * provider class named in a LicenseEntry held in Container. loadLicenseData passes the resource
 * name and stream to JintegraLicParser. instantiateProvider creates, serializes and signs the
 * provider before binding it.
 */
package com.dorrotor.license;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;

/**
 * <p>Title: LicenseManager </p>
 * <p>Description: Loads the license data and instantiates the license
 * provider.</p>
 */
class JintegraLicenseManager implements LicenseSource {

    protected JintegraLicenseManager() {
    }

    /**
     * Loads license data from a source/licensee provider
     */
    public void loadLicenseData() {
        String fileName = JintegraHelpers.getResourceUrl();
        InputStream in = JintegraHelpers.openResourceStream();
        // A missing resource name stops loading with a LicenseException before any parsing.
        if (null == fileName) {
            throw new LicenseException(decode(""));
        }
        JintegraLicParser parser = new JintegraLicParser();
        parser.load(fileName, in);
        in = null;
    }

    /**
     * Instantiates the configured license provider
     */
    public ReflectiveLicense instantiateProvider() {
        ReflectiveLicense rl = new ReflectiveLicense();
        // A null entry makes le.provider throw inside the try, so it surfaces as a
        // LicenseException.
        LicenseEntry le = (LicenseEntry)
                Container.getValue(decode(""));
        Object obj = null;
        try {

            // The provider class needs an accessible no-argument constructor for newInstance to
            // succeed.
            obj = Class.forName(le.provider).newInstance();

            ByteArrayOutputStream array = new ByteArrayOutputStream();
            ObjectOutputStream stream = new ObjectOutputStream(array);
            // A provider that is not Serializable throws here, which fails the whole call.
            stream.writeObject(obj);
            JintegraHelpers.computeSignature(com.dorrotor.license.Acme.Crypto.a.c(array.toByteArray()));
        } catch (Throwable t) {
            // Every Throwable is logged, then replaced by a LicenseException, so callers see one
            // exception type.
            JintegraHelpers.logError(t);
            throw new LicenseException(decode(""));
        }
        rl.setTargetAndMethod(obj, le.methodName);
        return rl;
    }

    // Strings are stored XOR-masked with a five character key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        for (int ix = 0; ix < length; ix++) {
            char c = chars[ix];
            int key;
            // The key cycles by index, e.g. index 7 gives 7 % 5 = 2 and key 53; XOR is its own
            // inverse, so decoding twice restores the input.
            switch (ix % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 88;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[ix] = (char) (c ^ key);
        }
        return new String(chars);
    }
}
