/*
 * Volley HTTP stack that adds the held cookie string as a cookie request header on every
 * connection it opens, so each request sent through it carries that value.
 */
package jp.zalnelix.koiryu;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class CustomHurlStack extends HurlStack {
    public String cookie;

    public CustomHurlStack(String cookie) {
        this.cookie = cookie;
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection conn = super.createConnection(url);
        conn.addRequestProperty("cookie", cookie);
        return conn;
    }
}
