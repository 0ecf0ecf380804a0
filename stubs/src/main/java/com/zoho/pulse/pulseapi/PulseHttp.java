// Stand-in for the collaboration service's client library transport: a form POST to the service URL set in
// conf/serverparameters.conf (an outside server; without the setting the call fails).
package com.zoho.pulse.pulseapi;

import com.adventnet.nms.util.NmsUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class PulseHttp
{
    public static String post(String urlParameter, String form) throws Exception
    {
        String url = NmsUtil.getParameter(urlParameter);
        if (url == null || url.trim().isEmpty())
        {
            throw new Exception("The service URL " + urlParameter + " is not set");
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setConnectTimeout(30000);
        c.setReadTimeout(30000);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream())
        {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        byte[] body = (code >= 400 ? c.getErrorStream() : c.getInputStream()).readAllBytes();
        if (code >= 400)
        {
            throw new Exception("The service answered " + code);
        }
        return new String(body, StandardCharsets.UTF_8);
    }
}
