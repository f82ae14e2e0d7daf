/*
 * Stands in for the maker's HTTP library (jcee-common), which can't be had: only what CCAClient calls.
 */
package cn.com.ixvolio.jcee.common.base.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.StringJoiner;

import static java.nio.charset.StandardCharsets.UTF_8;

public class XHttpClient {

    // sends the params as a UTF-8 form POST
    public XHttpResponse post(String url, Map<String, String> params) throws HttpException {
        StringJoiner form = new StringJoiner("&");
        params.forEach((name, value) -> form.add(URLEncoder.encode(name, UTF_8) + "="
                + URLEncoder.encode(value, UTF_8)));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(UTF_8));
            }
            int statusCode = connection.getResponseCode();
            try (InputStream in = statusCode / 100 == 2 ? connection.getInputStream() : connection.getErrorStream()) {
                return new XHttpResponse(statusCode, in == null ? "" : new String(in.readAllBytes(), UTF_8));
            }
        } catch (IOException e) {
            throw new HttpException("POST " + url + " failed: " + e.getMessage(), e);
        }
    }
}
