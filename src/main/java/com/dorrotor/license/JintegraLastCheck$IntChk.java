package com.dorrotor.license;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;

class JintegraLastCheck$IntChk implements Runnable {

    String payload;
    private final LicenseStore store;

    JintegraLastCheck$IntChk(LicenseStore store) {
      this.store = store;
      payload = "";
    }

    public void run() {
      try {
        URLConnection con = new URL(xorDecode("")).openConnection();
        HttpURLConnection httpcon = (HttpURLConnection)con;
        InetAddress addr = InetAddress.getLocalHost();
            
        String hostname = addr.getHostName();
        String ipaddress = addr.getHostAddress();
            
        httpcon.setDoOutput(true);
        httpcon.setDoInput(true);
        httpcon.setRequestMethod(xorDecode(""));
        httpcon.setRequestProperty(xorDecode(""), xorDecode(""));
        httpcon.setRequestProperty(xorDecode(""), xorDecode(""));
            
        OutputStream os = con.getOutputStream();
        Writer wr = new OutputStreamWriter(os);
            
        String content = xorDecode("") + payload + xorDecode("") 
          + xorDecode("")+ ipaddress+ xorDecode("") 
          + xorDecode("")+ hostname+ xorDecode("") 
          + xorDecode("") +  xorDecode("") + xorDecode("");
            
        wr.write(content);
        wr.flush();
        wr.close();
            
        InputStream in = httpcon.getInputStream();
        in.close();                

      }
      catch (Throwable tx) {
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
                        t = 20;
                        break;

                    case 1:
                        t = 123;
                        break;

                    case 2:
                        t = 39;
                        break;

                    case 3:
                        t = 69;
                        break;

                    default:
                        t = 7;
                }
                inpChars[i] = (char)(inpChars[i] ^ t);
            }
            return new String(inpChars);
        }

}
