/*
 * Fetches a URL with HTTP GET into a byte array and is meant to run on its own thread through run.
 * setUrl must come first: it sets the address and resets the result fields. The caller polls
 * finished, then reads failed or data; a non-OK status sets failed, while an IOException leaves
 * failed false with data null.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpDownloader implements Runnable {
    private String url;
    public byte[] data;
    public boolean finished, failed;
    
    public void download() {
        HttpConnection hc = null;
        InputStream in = null;
        try {
            hc = (HttpConnection) Connector.open(this.url, Connector.READ_WRITE);
            hc.setRequestMethod(HttpConnection.GET);
            hc.setRequestProperty("Content-Type", "x-www-form-urlencoded");
            in = hc.openInputStream();
            
            // The status is checked only after the input stream is opened.
            if (hc.getResponseCode() == HttpConnection.HTTP_OK) { 
                // The body is read byte by byte to the end of the stream, whatever its length.
                ByteArrayOutputStream tmp = new ByteArrayOutputStream(5000); 
                int ch = 0;
                
                while ((ch = in.read()) != -1) {
                    tmp.write(ch);
                }

                data = tmp.toByteArray();
            } else {
                failed = true;
            }
        } catch (IOException e) { e.printStackTrace(); } 
            finally {
                try {
                    if (in != null) { in.close(); in = null;}
                    if (hc != null) { hc.close(); hc = null;}
                } catch (IOException i) {i.printStackTrace();}
                finished = true;
            }
    }
    
    public void setUrl(String url) {
        this.url = url;
        // Resetting lets one instance be reused without reporting the previous result.
        this.finished = this.failed = false;
        data = null;
    }

    public void run() { download(); }
}
