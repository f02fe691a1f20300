import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * 可用于GET请求
 */
public final class NetUtil{
  static{
    String profiles = System.getProperty("microedition.profiles");
    String configuration = System.getProperty("microedition.configuration");
    String USER_AGENT="Ecards J2ME Profile/"+profiles+" Configuration/"+configuration;
  }
  public static String replace(String src,String oldS,String newS){
    StringBuffer strBuf = new StringBuffer();
    int oPos=src.indexOf(oldS);
    String sStart=null;
    while(oPos!=-1){
        sStart=src.substring(0,oPos);
        strBuf.append(sStart).append(newS);
        src=src.substring(oPos+oldS.length());
        oPos=src.indexOf(oldS);
    }
    strBuf.append(src);
    src=strBuf.toString();
    return src;
}
  public static DataInputStream openStream(String server, String username,String accept) throws IOException{
    DataInputStream cartData = null;
    String url = null;
    HttpConnection conn = null;
    username = replace(username," ","%20");
    url = server + "/" + username;
    try {
      System.out.println("Opening URL " + url);
      conn = (HttpConnection) Connector.open(url, Connector.READ, true);
      conn.setRequestMethod(HttpConnection.GET);
      conn.setRequestProperty("Accept", accept);
      conn.setRequestProperty("Connection", "close");
      conn.setRequestProperty("Content-Length",String.valueOf("0"));
      conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
      int result = conn.getResponseCode();
      if (result != HttpConnection.HTTP_OK) {
        if (result != HttpConnection.HTTP_MOVED_TEMP) {
        	throw new IOException("Http Error, response Code is "+result);
        } else {
            String redirectUrl = conn.getHeaderField("Location");
            conn.close();
            try {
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
            }catch (Exception ex) {
                throw ex;
            }
        }
      }
      if (result != HttpConnection.HTTP_OK) {
        throw new IOException("Http Error, response Code is "+result);
      }
      conn.getLength();
      cartData = conn.openDataInputStream();
    } catch (Throwable e) {
      return null;
    } finally {
      if (conn != null && cartData == null) {
        conn.close();
        conn = null;
      }
    }
    return cartData;
  }
}
