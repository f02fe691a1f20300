/*
 * Opens an HTTP GET for a resource as a data stream, following temporary redirects, and returns
 * null instead of throwing on any failure; replace escapes the spaces in the path first.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * 可用于GET请求
 */
public final class NetUtil{
  public static String replace(String src,String oldS,String newS){
    StringBuffer strBuf = new StringBuffer();
    int oPos=src.indexOf(oldS);
    while(oPos!=-1){
        strBuf.append(src.substring(0,oPos)).append(newS);
        src=src.substring(oPos+oldS.length());
        oPos=src.indexOf(oldS);
    }
    strBuf.append(src);
    return strBuf.toString();
}
  public static DataInputStream openStream(String server, String path,String accept) throws IOException{
    DataInputStream stream = null;
    String url = null;
    HttpConnection conn = null;
    // Only spaces are escaped, e.g. "missing file" becomes "missing%20file"; the path then joins
    // the server with one slash.
    path = replace(path," ","%20");
    url = server + "/" + path;
    try {
      System.out.println("Opening URL " + url);
      conn = (HttpConnection) Connector.open(url, Connector.READ, true);
      conn.setRequestMethod(HttpConnection.GET);
      conn.setRequestProperty("Accept", accept);
      conn.setRequestProperty("Connection", "close");
      conn.setRequestProperty("Content-Length","0");
      conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
      int result = conn.getResponseCode();
      // Only 302 is followed; any other code but 200, 301 included, reaches the IOException below.
      if (result == HttpConnection.HTTP_MOVED_TEMP) {
        String redirectUrl = conn.getHeaderField("Location");
        conn.close();
        url=redirectUrl;
        conn = (HttpConnection) Connector.open(url, Connector.READ, true);
        result = conn.getResponseCode();
        // follow further redirects; the last connection stays open
        while (result==HttpConnection.HTTP_MOVED_TEMP) {
            redirectUrl = conn.getHeaderField("Location");
            conn.close();
            url=redirectUrl;
            conn = (HttpConnection) Connector.open(url, Connector.READ, true);
            result = conn.getResponseCode();
        }
      }
      if (result != HttpConnection.HTTP_OK) {
        throw new IOException("Http Error, response Code is "+result);
      }
      conn.getLength();
      stream = conn.openDataInputStream();
    } catch (Throwable e) {
      return null;
    } finally {
      if (conn != null && stream == null) {
        conn.close();
        conn = null;
      }
    }
    return stream;
  }
}
