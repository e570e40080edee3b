package com.dorrotor.license;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

class JintegraHelpers {

  protected static final String licenseText = "";
  protected static final String productText = "";
  protected static final String vendorText = "";

  protected static byte[] serializedData = null;
  protected static String decodedKey = null;

  protected static String pathList = "";
  protected static String fileSeparator = "";

  private static boolean needsLoad = true;

  private final static String emptyText = "";
  private static Hashtable cache = new Hashtable();
  private static boolean debugEnabled = false;

  static {
    try {
      String debugVar = System.getProperty(xorDecode(""));
      if (null != debugVar && debugVar.equals(xorDecode("")))
        debugEnabled = true;

      pathList = System.getProperty(xorDecode(""));
      fileSeparator = System.getProperty(xorDecode(""));

    } catch (Throwable t) {}
  }

  protected static void register(Object name) {
    cache.put(xorDecode(""), name);
    Container.put(xorDecode(""), name);
  }

  protected static String lookup(String key) {
    return (String)cache.get(key);
  }

  // the license key read from the license file
  protected static void setLicenseKey(String key) {
    cache.put(licenseText, key);
  }

  protected static void  doCheck(boolean condition) {
    if (!condition) {
      throw new RuntimeException(xorDecode(""));
    }
  }

  protected static int parseVersion(String version) {
    int result = 0;
    int index = version.indexOf(" ");
    if (index > 0) {
      version = version.substring(0, version.indexOf(" "));
    }
    index = version.indexOf(xorDecode(""));
    if (index > 0) { 
      version = version.substring(0, version.indexOf(xorDecode("")));
    }

    String dotRemovedVersion = "";
    StringTokenizer values = new StringTokenizer(version, "");
    int count = 0;
    while (true) {
    
      if (!values.hasMoreTokens())
        break;
      if (count > 1)
        break;
      String v = values.nextToken();
      dotRemovedVersion  += v;
      count++;
    }
    try {
      result = new Integer(dotRemovedVersion).intValue();
    }catch(NumberFormatException ex) {
      
    }
    return result;
  }

  protected static void  doCheck(boolean condition, String message) {
    if (!condition) {
      throw  new  RuntimeException(xorDecode("") + message);
    }
  }

  protected static String resolveLicenseDir() {
    try {
      String dir = System.getProperty(xorDecode(""));
      if (null != dir && !dir.equals(emptyText))
        return findInPath(dir);
    }
    catch (Exception ex) {}

    return null;
  }

  static Class helperClass;
  protected static String getResourceUrl() {
    if (null != helperClass) {
      return helperClass.getResource(xorDecode("")).toString();
    }
    else {
      helperClass = loadClass(xorDecode(""));
      return helperClass.getResource(xorDecode("")).toString();
    }
  }

  protected static InputStream openResourceStream() {
    try {
      if (null != helperClass) {
        return helperClass.getResource(xorDecode("")).openStream();
      }
      else {
        helperClass = loadClass(xorDecode(""));
        return helperClass.getResource(xorDecode("")).openStream();
      }
    }
    catch (Exception ex) {
      return null;
    }
  }

  protected static String findInPath(String name) {
    StringTokenizer st = new StringTokenizer(name, pathList);
    while (st.hasMoreTokens()) {
      String dir = stripMarker(st.nextToken());
      String path = dir + fileSeparator + xorDecode("");
      try {
        FileInputStream fis = new FileInputStream(path);
        fis.close();
        return new String(emptyText + path);
      }
      catch (Exception ex) {}
    }
    return null;
  }

  protected static String findPathDirectory(String name) {
    File f = null;
    String envHome = System.getProperty(xorDecode(""));
    String user = envHome + fileSeparator + name;
    f = new File(user);
    if (f.exists()) return envHome;
    envHome = System.getProperty(xorDecode(""));
    StringTokenizer st = new StringTokenizer(envHome, pathList);
    while (st.hasMoreTokens()) {
      String dir = stripMarker(st.nextToken());
      String path = dir + fileSeparator + name;
      try {
        FileInputStream fis = new FileInputStream(path);
        fis.close();
        return dir;
      }
      catch (Exception ex) {}
    }
    return null;
  }

  protected static String findFilePath(String name) {
    File f = null;
    String envHome = System.getProperty(xorDecode(""));
    String user = envHome + fileSeparator + name;
    f = new File(user);
    if (f.exists()) return user;
    envHome = System.getProperty(xorDecode(""));
    if (null == envHome) return null;
    StringTokenizer st = new StringTokenizer(envHome, pathList);
    while (st.hasMoreTokens()) {
      String dir = stripMarker(st.nextToken());
      String path = dir + fileSeparator + name;
      try {
        FileInputStream fis = new FileInputStream(path);
        fis.close();
        return path;
      }
      catch (Exception ex) {}
    }
    return null;
  }

  protected static String computeSignature(String text) {
    com.dorrotor.license.Acme.Crypto.g hash =  new com.dorrotor.license.Acme.Crypto.h();
    hash.d( text );
    return  hash.toString();
  }

  static Class containerClass;

  protected static void loadLicenseObject(Object o) {
    if (!(o instanceof LicenseCommand)) throw new  LicenseException(xorDecode(""));
    try {
      if (needsLoad) {
        ByteArrayInputStream bis = new ByteArrayInputStream(JintegraHelpers.serializedData);
        ObjectInputStream ois = new ObjectInputStream(bis);
        Object obj = ois.readObject();
        if (null != containerClass) {
          Container.put(containerClass.getName(), obj);
        }
        else {
          containerClass = loadClass(xorDecode(""));
          Container.put(containerClass.getName(), obj);
        }
        needsLoad = false;
        ois.close();
      }
    }
    catch (Throwable th) {
      if (th instanceof NoClassDefFoundError)
        throw new LicenseException();
    }
  }

  protected static void logError(Throwable t) {
    if (debugEnabled) {
      System.err.println(xorDecode(""));
      System.err.println(t.getMessage());
      t.printStackTrace();
      System.err.println(xorDecode(""));
    }
  }

  // an entry ending in the given 4-char suffix is cut back to the part before its last separator
  private static String stripMarker(String inp) {
    String ret = inp;
    if (ret.length() > 4) {
      ret = inp.substring(inp.length() - 4, inp.length());
      if (ret.equals(xorDecode(""))) {
        String working = inp.substring(0, inp.length() - 4);
        int count = working.length() -1;
        while (count >= 0) {
          ret = emptyText + working.charAt(count);
          if (ret.equals(fileSeparator)) {
            return working.substring(0, count);
          }
          count--;
        }
        return working;
      }
      ret = inp;
    }
    return ret;
  }

  static Class loadClass(String cls) {
    try {
      return Class.forName(cls);
    }
    catch (ClassNotFoundException ex) {
      throw  new  NoClassDefFoundError(ex.getMessage());
    }
  }

  private static  String xorDecode(String inp) {
            int t = 64;
            char[] inpChars = inp.toCharArray();
            for(int i=0,max=inpChars.length;i<max;i++)
            {
                t = i % 5;
                switch(t)
                {
                    case 0:
                        t = 2;
                        break;

                    case 1:
                        t = 98;
                        break;

                    case 2:
                        t = 89;
                        break;

                    case 3:
                        t = 35;
                        break;

                    default:
                        t = 64;
                }
                inpChars[i] = (char)(inpChars[i] ^ t);
            }
            return new String(inpChars);
        }

}
