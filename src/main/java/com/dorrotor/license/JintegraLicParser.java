/*
 * Reads an XML license stream, decrypts its entries and stores the results for the rest of the
 * licensing code. parseStream walks the root's children: one child supplies the licensee, which
 * seeds the cipher; another supplies the license key; a third holds encrypted entries, a decoded
 * key and product blocks. loadProducts builds one product license per product element through
 * readProductIds, readFeatures and readKeys, then files the whole list in Container. Element and
 * attribute names are compared against unscramble output, and a static flag allows only one parse
 * per class.
 */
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

  /**
   * The licensee child must come before the child holding encrypted items, because addEntry, the
   * decoded-key step and readFeatures all decrypt with crypto, which initCrypto sets. Any
   * exception, including one from a null crypto, is logged and rethrown as LicenseException.
   */
  private void parseStream(final String url, final InputStream inputStream) {
    try {
      final IXMLParser parser = XMLParserFactory.createDefaultXMLParser();
      final IXMLReader reader = new StdXMLReader(inputStream);
      reader.setSystemID(url);
      parser.setReader(reader);
      final IXMLElement root = (IXMLElement)parser.parse();
      final Enumeration enumeration = root.enumerateChildren();
      while (enumeration.hasMoreElements()) {
        final IXMLElement child = (IXMLElement)enumeration.nextElement();
        if (child.getName().equals(unscramble(""))) {
          this.licensee = child.getContent();
          this.initCrypto(this.licensee);
        }
        if (child.getName().equals(unscramble(""))) {
          this.licenseKey = child.getContent();
          JintegraHelpers.setLicenseKey(this.licenseKey);
        }
        // Only children with this name are scanned for entries, the decoded key and products; the
        // others were handled above or are ignored.
        if (!child.getName().equals(unscramble(""))) {
          continue;
        }
        final Enumeration enumeration2 = child.enumerateChildren();
        while (enumeration2.hasMoreElements()) {
          final IXMLElement item = (IXMLElement)enumeration2.nextElement();
          if (item.getName().equals(unscramble(""))) {
            this.addEntry(item.getContent(), item.getAttribute(unscramble(""), ""));
          }
          if (item.getName().equals(unscramble(""))) {
            // The decrypted content goes through two nested calls, and the result is stored in the
            // static JintegraHelpers.decodedKey, shared across instances.
            JintegraHelpers.decodedKey = com.dorrotor.license.Acme.Crypto.a.a(com.dorrotor.license.Acme.Crypto.a.b(this.crypto.decrypt(item.getContent())));
          }
          if (item.getName().equals(unscramble(""))) {
            this.loadProducts(item);
          }
        }
      }
    }
    catch (Exception ex) {
      JintegraHelpers.logError(ex);
      throw new LicenseException(unscramble(""));
    }
  }

  /**
   * Because the flag is static, only the first successful load on any instance parses; later calls
   * on any instance do nothing.
   */
  protected void load(final String url, final InputStream inputStream) {
    try {
      if (JintegraLicParser.loaded) {
        this.parseStream(url, inputStream);
        // The flag is cleared only after parseStream returns, so a failed parse leaves it set and
        // a later call will try again.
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
        final IXMLElement product = (IXMLElement)enumeration.nextElement();
        if (!product.getName().equals(unscramble(""))) {
          continue;
        }
        // Each product copies licensee and licenseKey as they stand now, so those elements must
        // come before the products block to be carried along.
        final JintegraProductSpecificLicenseImpl jintegraProductSpecificLicenseImpl = new JintegraProductSpecificLicenseImpl();
        jintegraProductSpecificLicenseImpl.licensee = this.licensee;
        jintegraProductSpecificLicenseImpl.licenseKey = this.licenseKey;
        this.readProductIds(product, jintegraProductSpecificLicenseImpl);
        this.readFeatures(product, jintegraProductSpecificLicenseImpl);
        this.readKeys(product, jintegraProductSpecificLicenseImpl);
        secureVector.addElement(this, jintegraProductSpecificLicenseImpl);
      }
      // The list is stored only after every product has been read; an exception in any product
      // stores nothing.
      Container.put(unscramble(""), secureVector);
    }
    catch (Exception ex) {
      JintegraHelpers.logError(ex);
      throw new LicenseException(unscramble(""));
    }
  }

  /**
   * The attribute is decrypted only when it is non-empty, so an absent attribute stays as the
   * empty default from the caller.
   */
  private void addEntry(final String text, String attribute) {
    final String plain = this.crypto.decrypt(text);
    if (!attribute.equals("")) {
      attribute = this.crypto.decrypt(attribute);
    }
    final LicenseEntry licenseEntry = new LicenseEntry();
    int index = 1;
    final StringTokenizer stringTokenizer = new StringTokenizer(plain, "");
    while (stringTokenizer.hasMoreTokens()) {
      final String nextToken = stringTokenizer.nextToken();
      // The first token becomes the provider and the second the method name; any later tokens are
      // ignored, and empty plaintext leaves both unset.
      if (1 == index) {
        licenseEntry.provider = nextToken;
      }
      if (2 == index) {
        licenseEntry.methodName = nextToken;
      }
      ++index;
    }
    licenseEntry.attributeValue = attribute;
    Container.put(unscramble(""), licenseEntry);
  }

  private void initCrypto(final String name) {
    final JintegraConstants jintegraConstants = new JintegraConstants();
    // The cipher key is seven constant lookups plus one unscrambled literal, with the licensee
    // name appended after them, so any change to the licensee text changes how every later item
    // decrypts.
    final String prefix = jintegraConstants.getValue(unscramble(""), this) + jintegraConstants.getValue(unscramble(""), this) + jintegraConstants.getValue(unscramble(""), this) + jintegraConstants.getValue(unscramble(""), this) + jintegraConstants.getValue(unscramble(""), this) + jintegraConstants.getValue(unscramble(""), this) + jintegraConstants.getValue(unscramble(""), this) + unscramble("");
    final StringBuffer buffer = new StringBuffer();
    buffer.append(prefix);
    buffer.append(name);
    this.crypto = new JintegraCrypto(buffer.toString());
  }

  private void readProductIds(final IXMLElement element, final JintegraProductSpecificLicenseImpl jintegraProductSpecificLicenseImpl) {
    // Missing attributes default to empty strings rather than null.
    final String id = element.getAttribute(unscramble(""), "");
    final String code = element.getAttribute(unscramble(""), "");
    jintegraProductSpecificLicenseImpl.productId = id;
    jintegraProductSpecificLicenseImpl.productCode = code;
  }

  private void readFeatures(final IXMLElement element, final JintegraProductSpecificLicenseImpl jintegraProductSpecificLicenseImpl) {
    final Enumeration enumeration = element.enumerateChildren();
    while (enumeration.hasMoreElements()) {
      final IXMLElement feature = (IXMLElement)enumeration.nextElement();
      if (!feature.getName().equals(unscramble(""))) {
        continue;
      }
      // A product may hold several matching children; each is decrypted and passed to parseLicense
      // in document order.
      jintegraProductSpecificLicenseImpl.parseLicense(this.crypto.decrypt(feature.getContent()));
    }
  }

  private void readKeys(final IXMLElement element, final JintegraProductSpecificLicenseImpl jintegraProductSpecificLicenseImpl) {
    final Enumeration enumeration = element.enumerateChildren();
    while (enumeration.hasMoreElements()) {
      final IXMLElement child = (IXMLElement)enumeration.nextElement();
      if (child.getName().equals(unscramble(""))) {
        // If a key element repeats, the last one wins.
        jintegraProductSpecificLicenseImpl.primaryKey = this.crypto.decrypt(child.getContent());
      }
      if (child.getName().equals(unscramble(""))) {
        jintegraProductSpecificLicenseImpl.secondaryKey = this.crypto.decrypt(child.getContent());
      }
    }
  }

  // XORs each character with a repeating five-value key
  private static String unscramble(final String s) {
    final char[] charArray = s.toCharArray();
    for (int length = charArray.length, i = 0; i < length; ++i) {
      char c = '\0';
      // The key character depends on position; for example, index 7 gives 7 % 5 = 2, so that
      // character is XORed with a backslash. Because XOR undoes itself, the same method both
      // scrambles and unscrambles.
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
    // The output is always as long as the input, and an empty input gives an empty string.
    return new String(charArray);
  }
}
