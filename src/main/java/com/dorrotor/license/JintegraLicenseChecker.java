package com.dorrotor.license;

import com.lantelio.jintegra.Banner;
import com.lantelio.jintegra.Version;

import java.io.Serializable;

/**
 * <p>
 * Title: LicenseChecker - Entry point for jintegra licensing</p>
 * <p>
 * Description: Its main purpose is to enforce licensing but it is also
 * used to print a banner.</p>
 */
class JintegraLicenseChecker extends LicenseChecker implements LicenseCommand, Serializable, Runnable {

    private static boolean bannerShown = true;

    /**
     * Protected constructor
     */
    protected JintegraLicenseChecker() {
    }

    /**
     * Check licensing and append the loaded licenses to the second buffer
     * @param sb not used
     * @param licenses the StringBuffer to which the licenses are appended.
     * @return true when the license permits use
     */
    public boolean doCheck(StringBuffer sb, StringBuffer licenses) {

        try {
            // Initialize the license manager
            new JintegraLicenseManager();

            // Describe the providers for this license file
            SecureVector providers = (SecureVector) Container.getValue(decode(""));

            for (int ix = 0; ix < providers.size(this); ix++) {
                JintegraProductSpecificLicenseImpl ipsl =
                        (JintegraProductSpecificLicenseImpl)
                        providers.elementAt(this, ix);
                licenses.append(ipsl.toString());
            }
        } catch (Exception e) {
            System.err.println(decode(""));
            System.err.println(decode(""));
            System.err.println(decode(""));
            System.exit(0);
        }

        JintegraProductSpecificLicenseImpl activeLicense = findPrimaryLicense();

        if (null == activeLicense) {
            activeLicense = findValidLicense();
        }else{
            checkVersion(activeLicense);
            checkForbiddenClasses(activeLicense);

            if (activeLicense.licenseData.type.equals(decode(""))) {
                boolean expired = isExpired(activeLicense.licenseData.timeStamp,
                        activeLicense.seatCount);

                // Is this license still valid?
                if (!expired) {
                    showExpiryBanner(activeLicense);

                    // Record that we used a license
                    recordLicenseUse();
                    // now start the exit timer
                    startExitTimer();

                    return true;
                }

                // the primary license has expired, look for another one
                JintegraProductSpecificLicenseImpl secondaryLicense = findValidLicense();

                // no license found
                if (null == secondaryLicense) {
                    throw new LicenseException(decode(""));
                }

                // this issuer is not accepted as a secondary license
                if (secondaryLicense.issuer.equals(decode(""))) {
                    throw new LicenseException(decode(""));
                }

                if (secondaryLicense.licenseData.type.equals(decode(""))) {
                    if (isExpired(secondaryLicense.licenseData.timeStamp,
                            secondaryLicense.seatCount)) {
                        throw new LicenseException(decode(""));
                    }

                    // show the secondary banner
                    showExpiryBanner(secondaryLicense);

                    // now start the exit timer
                    startExitTimer();

                    return true;
                }
            }

            if (activeLicense.licenseData.type.equals(decode(""))) {
                showLicenseBanner(activeLicense);
            }

            // Record that we used a license
            recordLicenseUse();

            return true;
        }

        // no license means error
        if (null == activeLicense) {
            throw new LicenseException(decode(""));
        }

        checkVersion(activeLicense);

        // this issuer is not accepted without a primary license
        if (activeLicense.issuer.equals(decode(""))) {
            throw new LicenseException(decode(""));
        }

        if (activeLicense.licenseData.type.equals(decode(""))) {
            // If a license has expired block access
            if (isExpired(activeLicense.licenseData.timeStamp, activeLicense.seatCount)) {
                throw new LicenseException(decode(""));
            }
            showExpiryBanner(activeLicense);
        }

        // Finally the license has been validated
        recordLicenseUse();

        return true;
    }

    private JintegraProductSpecificLicenseImpl findPrimaryLicense() {
        SecureVector providers = (SecureVector)
                Container.getValue(decode(""));

        for (int ix = 0; ix < providers.size(this); ix++) {
            JintegraProductSpecificLicenseImpl ipsl =
                    (JintegraProductSpecificLicenseImpl)
                    providers.elementAt(this, ix);

            if (ipsl.issuer.equals(decode(""))) {
                return ipsl;
            }
        }

        // No primary provider in the license file
        return null;
    }

    private void checkVersion(JintegraProductSpecificLicenseImpl ipsl) {
        int ixJintegraVersion = JintegraHelpers.parseVersion(Version.getVersion());
        // Compare the license against the running version
        if (ipsl.maxVersionIndex < ixJintegraVersion) {
            String message = new StringBuffer(decode("")).append(ipsl.licenseData.maxVersion).append(decode("")).append(Version.getVersion()).append(decode("")).append(decode("")).toString();
            throw new LicenseException(message);
        }
    }

    private void checkForbiddenClasses(JintegraProductSpecificLicenseImpl ipsl) {
        // a license of this type must not run alongside the probed classes
        if (ipsl.licenseData.type.equalsIgnoreCase(decode(""))) {
            if (hasProbeClassA()) {
                throw new LicenseException(decode(""));
            }

            if (hasProbeClassB()) {
                throw new LicenseException(decode(""));
            }

            if (hasProbeClassC()) {
                throw new LicenseException(decode(""));
            }
        }
    }

    private boolean hasProbeClassA() {
        Class c = null;

        try {
            c = Class.forName(decode(""));
        } catch (ClassNotFoundException cnfe) {
            return false;
        }

        // class found!
        return true;
    }

    private boolean hasProbeClassB() {
        Class c = null;

        try {
            c = Class.forName(decode(""));
        } catch (ClassNotFoundException cnfe) {
            return false;
        }

        return true;
    }

    private boolean hasProbeClassC() {
        Class c = null;
        try {
            c = Class.forName(decode(""));
        } catch (ClassNotFoundException cnfe) {
            return false;
        }

        // class found!
        return true;
    }

    private JintegraProductSpecificLicenseImpl findSecondaryLicense() {
        SecureVector providers = (SecureVector)
                Container.getValue(decode(""));

        for (int ix = 0; ix < providers.size(this); ix++) {
            JintegraProductSpecificLicenseImpl ipsl =
                    (JintegraProductSpecificLicenseImpl)
                    providers.elementAt(this, ix);

            if (ipsl.licenseData.type.equals(decode(""))) {
                return ipsl;
            }
        }

        // no license
        return null;
    }

    private JintegraProductSpecificLicenseImpl findValidLicense() {
        captureStackTrace();

        SecureVector providers = (SecureVector)
                Container.getValue(decode(""));

        for (int ix = 0; ix < providers.size(this); ix++) {
            JintegraProductSpecificLicenseImpl ipsl =
                    (JintegraProductSpecificLicenseImpl)
                    providers.elementAt(this, ix);

            String key = null;
            if (ipsl.issuer.equals(decode("")) ||
                    ipsl.issuer.equals(decode(""))) {
                key = ipsl.contact;
            } else {
                // other issuers are not considered
                continue;
            }

            if (containsEntry(key)) {
                return ipsl;
            }
        }

        // No valid provider in the license file
        return null;
    }

    private void showLicenseBanner(JintegraProductSpecificLicenseImpl ipsl) {
        if (bannerShown) {
            System.err.println("\n");
            Banner.printBanner();
            System.err.println(decode(""));
            System.err.println(decode(""));
            System.err.println(decode(""));
            System.err.println(decode(""));
            System.err.println(decode(""));


            bannerShown = false;
        }
    }

    private void showExpiryBanner(JintegraProductSpecificLicenseImpl ipsl) {
        if (bannerShown) {
            int daysLeft = daysSince(ipsl.licenseData.timeStamp);
            System.err.println("\n");
            Banner.printBanner();
            System.err.println(decode(""));
            System.err.println(decode(""));
            System.err.println(decode("") + daysLeft +
                    decode(""));
            System.err.println(decode(""));
            System.err.println(decode(""));
            System.err.println(decode(""));

            bannerShown = false;
        }
    }

    private void startExitTimer() {
        try {
            Thread t = new Thread(this);
            t.setDaemon(true);
            t.start();
        } catch (Throwable ignored) {
            // the timer is not started
        }
    }

    private void recordLicenseUse() {
        LicenseStore store = new LicenseStore();
        store.storeObject(this);
    }

    public void run() {
        // 7200000 millis = 2 hours
        int countdown = 7200000;

        try {

            Thread.sleep(countdown);
            System.err.println(decode(""));
            System.err.println(decode(""));
            System.err.println(decode(""));
            System.err.println(decode(""));

            System.exit(0);
        } catch (Exception e) {
            // interrupted, keep running
        }
    }

    // Strings are stored XOR-masked with a five character key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        for (int ix = 0; ix < length; ix++) {
            char c = chars[ix];
            int key;
            switch (ix % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 48;
                    break;
            }
            chars[ix] = (char) (c ^ key);
        }
        return new String(chars);
    }

}
