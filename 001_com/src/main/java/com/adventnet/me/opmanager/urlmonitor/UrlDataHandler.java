/*
 * Performs a single URL check with HttpURLConnection from a Properties request and returns a
 * Properties result. The method never throws: any failure is recorded under ERROR. It reads url,
 * queryString, method, timeout, userName and password. The singleton holds no state, so concurrent
 * checks share only the instance.
 */
package com.adventnet.me.opmanager.urlmonitor;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

/**
 * Checks a URL: requests it with the given method ("G" get, "P" post with the query string as
 * body), time-out (seconds) and basic credentials, and answers the response code, time and
 * content.
 */
public class UrlDataHandler
{
    private static UrlDataHandler urlDataHandler = null;

    public static synchronized UrlDataHandler getInstance()
    {
        if (urlDataHandler == null) {
            urlDataHandler = new UrlDataHandler();
        }
        return urlDataHandler;
    }

    /** RESPONSECODE, RESPONSETIME (ms) and CONTENT of the request; ERROR when it failed. */
    public Properties checkUrlData(Properties urlProps)
    {
        Properties result = new Properties();
        // Timing starts before the URL is built, so RESPONSETIME covers connecting, sending and
        // reading the whole body. It is also set after a failure, as the time until that failure.
        long start = System.currentTimeMillis();
        try {
            String url = urlProps.getProperty("url");
            String query = urlProps.getProperty("queryString", "");
            // Only the exact value "P" posts; any other method, null included, is a GET.
            boolean post = "P".equals(urlProps.getProperty("method"));
            if (!post && query.length() > 0) {
                url = url + (url.contains("?") ? "&" : "?") + query;
            }
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            // The time-out is given in seconds, with a default of 30 (30000 ms), and applies to
            // connecting and to reading each. A non-numeric value throws, and the catch turns that
            // into ERROR.
            int timeout = Integer.parseInt(urlProps.getProperty("timeout", "30")) * 1000;
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);
            String user = urlProps.getProperty("userName");
            // Basic authentication is sent only with a non-empty user name: "user:password" in
            // UTF-8, Base64-encoded. The password defaults to empty.
            if (user != null && user.length() > 0) {
                String auth = user + ":" + urlProps.getProperty("password", "");
                con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
            }
            if (post) {
                con.setRequestMethod("POST");
                // Output must be enabled before getOutputStream. The query string becomes the form
                // body, and the stream is closed before the response is read.
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = con.getOutputStream()) {
                    out.write(query.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = con.getResponseCode();
            result.setProperty("RESPONSECODE", String.valueOf(code));
            // For 400 and above the body comes from the error stream, which can be null; a null
            // stream gives empty CONTENT, for example on a 404 with no body.
            InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
            result.setProperty("CONTENT", in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // String.valueOf stores "null" when the exception has no message, because Properties
            // does not accept null values.
            result.setProperty("ERROR", String.valueOf(e.getMessage()));
            OpManagerLogger.printLog(2, "URL check of " + urlProps.getProperty("url") + " failed : " + e);
        }
        result.setProperty("RESPONSETIME", String.valueOf(System.currentTimeMillis() - start));
        return result;
    }
}
