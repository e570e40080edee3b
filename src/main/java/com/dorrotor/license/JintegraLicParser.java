package com.dorrotor.license;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;

import net.n3.nanoxml.e;
import net.n3.nanoxml.g;
import net.n3.nanoxml.m;
import net.n3.nanoxml.q;

class JintegraLicParser implements LicenseCommand {
  private JintegraCrypto crypto;
  private String licensee;
  private String licenseKey;
  // True until the license stream has been parsed once
  private static boolean loaded;

  static {
    JintegraLicParser.loaded = true;
  }

  protected JintegraLicParser() {
    this.crypto = null;
    this.licensee = "";
    this.licenseKey = "";
  }

  private void parseStream(final String s, final InputStream inputStream) {
    try {
      final g parser = q.a();
      parser.a(m.a(s, inputStream));
      final e root = (e)parser.e();
      final Enumeration enumeration = root.e();
      while (enumeration.hasMoreElements()) {
        final e e2 = (e)enumeration.nextElement();
        if (e2.c().equals(unscramble(""))) {
          this.licensee = e2.o();
          this.initCrypto(this.licensee);
        }
        if (e2.c().equals(unscramble(""))) {
          this.licenseKey = e2.o();
          JintegraHelpers.setLicenseKey(this.licenseKey);
        }
        if (!e2.c().equals(unscramble(""))) {
          continue;
        }
        final Enumeration enumeration2 = e2.e();
        while (enumeration2.hasMoreElements()) {
          final e e3 = (e)enumeration2.nextElement();
          if (e3.c().equals(unscramble(""))) {
            this.addEntry(e3.o(), e3.e(unscramble(""), ""));
          }
          if (e3.c().equals(unscramble(""))) {
            final String o = e3.o();
            JintegraHelpers.decodedKey = com.dorrotor.license.Acme.Crypto.a.a(com.dorrotor.license.Acme.Crypto.a.b(this.crypto.decrypt(o)));
          }
          if (e3.c().equals(unscramble(""))) {
            this.loadProducts(e3);
          }
        }
      }
    }
    catch (Exception ex) {
      JintegraHelpers.logError(ex);
      throw new LicenseException(unscramble(""));
    }
  }

  protected void load(final String s, final InputStream inputStream) {
    try {
      if (JintegraLicParser.loaded) {
        this.parseStream(s, inputStream);
        JintegraLicParser.loaded = false;
      }
    }
    catch (Exception ex) {
      JintegraHelpers.logError(ex);
      throw new LicenseException(unscramble(""));
    }
  }

  private void loadProducts(final e element) {
    try {
      final SecureVector secureVector = new SecureVector();
      final Enumeration enumeration = element.e();
      while (enumeration.hasMoreElements()) {
        final e e2 = (e)enumeration.nextElement();
        if (!e2.c().equals(unscramble(""))) {
          continue;
        }
        final JintegraProductSpecificLicenseImpl jintegraProductSpecificLicenseImpl = new JintegraProductSpecificLicenseImpl();
        jintegraProductSpecificLicenseImpl.licensee = this.licensee;
        jintegraProductSpecificLicenseImpl.licenseKey = this.licenseKey;
        this.readProductIds(e2, jintegraProductSpecificLicenseImpl);
        this.readFeatures(e2, jintegraProductSpecificLicenseImpl);
        this.readKeys(e2, jintegraProductSpecificLicenseImpl);
        secureVector.secureAdd(this, jintegraProductSpecificLicenseImpl);
      }
      Container.put(unscramble(""), secureVector);
    }
    catch (Exception ex) {
      JintegraHelpers.logError(ex);
      throw new LicenseException(unscramble(""));
    }
  }

  private void addEntry(final String s, String s2) {
    final String b = this.crypto.decrypt(s);
    if (!s2.equals("")) {
      s2 = this.crypto.decrypt(s2);
    }
    final LicenseEntry licenseEntry = new LicenseEntry();
    int n = 1;
    final StringTokenizer stringTokenizer = new StringTokenizer(b, "");
    while (stringTokenizer.hasMoreTokens()) {
      final String nextToken = stringTokenizer.nextToken();
      if (1 == n) {
        licenseEntry.provider = nextToken;
      }
      if (2 == n) {
        licenseEntry.name = nextToken;
      }
      ++n;
    }
    licenseEntry.attributeValue = s2;
    Container.put(unscramble(""), licenseEntry);
  }

  private void initCrypto(final String str) {
    final JintegraConstants jintegraConstants = new JintegraConstants();
    final String string = jintegraConstants.getValue(unscramble(""), this) + jintegraConstants.getValue(unscramble(""), this) + jintegraConstants.getValue(unscramble(""), this) + jintegraConstants.getValue(unscramble(""), this) + jintegraConstants.getValue(unscramble(""), this) + jintegraConstants.getValue(unscramble(""), this) + jintegraConstants.getValue(unscramble(""), this) + unscramble("");
    final StringBuffer buffer = new StringBuffer();
    buffer.append(string);
    buffer.append(str);
    this.crypto = new JintegraCrypto(buffer.toString());
  }

  private void readProductIds(final e element, final JintegraProductSpecificLicenseImpl jintegraProductSpecificLicenseImpl) {
    final String e2 = element.e(unscramble(""), "");
    final String e3 = element.e(unscramble(""), "");
    jintegraProductSpecificLicenseImpl.productId = e2;
    jintegraProductSpecificLicenseImpl.productCode = e3;
  }

  private void readFeatures(final e element, final JintegraProductSpecificLicenseImpl jintegraProductSpecificLicenseImpl) {
    final Enumeration enumeration = element.e();
    while (enumeration.hasMoreElements()) {
      final e e2 = (e)enumeration.nextElement();
      if (!e2.c().equals(unscramble(""))) {
        continue;
      }
      jintegraProductSpecificLicenseImpl.parseLicense(this.crypto.decrypt(e2.o()));
    }
  }

  private void readKeys(final e element, final JintegraProductSpecificLicenseImpl jintegraProductSpecificLicenseImpl) {
    final Enumeration enumeration = element.e();
    while (enumeration.hasMoreElements()) {
      final e e2 = (e)enumeration.nextElement();
      if (e2.c().equals(unscramble(""))) {
        jintegraProductSpecificLicenseImpl.primaryKey = this.crypto.decrypt(e2.o());
      }
      if (e2.c().equals(unscramble(""))) {
        jintegraProductSpecificLicenseImpl.secondaryKey = this.crypto.decrypt(e2.o());
      }
    }
  }

  // XORs each character with a repeating five-value key
  private static String unscramble(final String s) {
    final char[] charArray = s.toCharArray();
    for (int length = charArray.length, i = 0; i < length; ++i) {
      char c = '\0';
      switch (i % 5) {
        case 0: {
          c = 'z';
          break;
        }
        case 1: {
          c = 'Y';
          break;
        }
        case 2: {
          c = '\\';
          break;
        }
        case 3: {
          c = 'X';
          break;
        }
        default: {
          c = '\u001f';
          break;
        }
      }
      final int n = i;
      charArray[n] ^= c;
    }
    return new String(charArray);
  }
}
