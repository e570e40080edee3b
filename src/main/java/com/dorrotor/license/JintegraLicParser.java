package com.dorrotor.license;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.IXMLReader;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLParserFactory;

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
      final IXMLParser parser = XMLParserFactory.createDefaultXMLParser();
      final IXMLReader reader = new StdXMLReader(inputStream);
      reader.setSystemID(s);
      parser.setReader(reader);
      final IXMLElement root = (IXMLElement)parser.parse();
      final Enumeration enumeration = root.enumerateChildren();
      while (enumeration.hasMoreElements()) {
        final IXMLElement e2 = (IXMLElement)enumeration.nextElement();
        if (e2.getName().equals(unscramble(""))) {
          this.licensee = e2.getContent();
          this.initCrypto(this.licensee);
        }
        if (e2.getName().equals(unscramble(""))) {
          this.licenseKey = e2.getContent();
          JintegraHelpers.setLicenseKey(this.licenseKey);
        }
        if (!e2.getName().equals(unscramble(""))) {
          continue;
        }
        final Enumeration enumeration2 = e2.enumerateChildren();
        while (enumeration2.hasMoreElements()) {
          final IXMLElement e3 = (IXMLElement)enumeration2.nextElement();
          if (e3.getName().equals(unscramble(""))) {
            this.addEntry(e3.getContent(), e3.getAttribute(unscramble(""), ""));
          }
          if (e3.getName().equals(unscramble(""))) {
            final String o = e3.getContent();
            JintegraHelpers.decodedKey = com.dorrotor.license.Acme.Crypto.a.a(com.dorrotor.license.Acme.Crypto.a.b(this.crypto.decrypt(o)));
          }
          if (e3.getName().equals(unscramble(""))) {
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

  private void loadProducts(final IXMLElement element) {
    try {
      final SecureVector secureVector = new SecureVector();
      final Enumeration enumeration = element.enumerateChildren();
      while (enumeration.hasMoreElements()) {
        final IXMLElement e2 = (IXMLElement)enumeration.nextElement();
        if (!e2.getName().equals(unscramble(""))) {
          continue;
        }
        final JintegraProductSpecificLicenseImpl jintegraProductSpecificLicenseImpl = new JintegraProductSpecificLicenseImpl();
        jintegraProductSpecificLicenseImpl.licensee = this.licensee;
        jintegraProductSpecificLicenseImpl.licenseKey = this.licenseKey;
        this.readProductIds(e2, jintegraProductSpecificLicenseImpl);
        this.readFeatures(e2, jintegraProductSpecificLicenseImpl);
        this.readKeys(e2, jintegraProductSpecificLicenseImpl);
        secureVector.addElement(this, jintegraProductSpecificLicenseImpl);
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
        licenseEntry.methodName = nextToken;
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

  private void readProductIds(final IXMLElement element, final JintegraProductSpecificLicenseImpl jintegraProductSpecificLicenseImpl) {
    final String e2 = element.getAttribute(unscramble(""), "");
    final String e3 = element.getAttribute(unscramble(""), "");
    jintegraProductSpecificLicenseImpl.productId = e2;
    jintegraProductSpecificLicenseImpl.productCode = e3;
  }

  private void readFeatures(final IXMLElement element, final JintegraProductSpecificLicenseImpl jintegraProductSpecificLicenseImpl) {
    final Enumeration enumeration = element.enumerateChildren();
    while (enumeration.hasMoreElements()) {
      final IXMLElement e2 = (IXMLElement)enumeration.nextElement();
      if (!e2.getName().equals(unscramble(""))) {
        continue;
      }
      jintegraProductSpecificLicenseImpl.parseLicense(this.crypto.decrypt(e2.getContent()));
    }
  }

  private void readKeys(final IXMLElement element, final JintegraProductSpecificLicenseImpl jintegraProductSpecificLicenseImpl) {
    final Enumeration enumeration = element.enumerateChildren();
    while (enumeration.hasMoreElements()) {
      final IXMLElement e2 = (IXMLElement)enumeration.nextElement();
      if (e2.getName().equals(unscramble(""))) {
        jintegraProductSpecificLicenseImpl.primaryKey = this.crypto.decrypt(e2.getContent());
      }
      if (e2.getName().equals(unscramble(""))) {
        jintegraProductSpecificLicenseImpl.secondaryKey = this.crypto.decrypt(e2.getContent());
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
