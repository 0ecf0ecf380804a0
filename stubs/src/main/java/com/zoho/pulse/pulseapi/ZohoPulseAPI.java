// Stand-in for the collaboration service's client library (com.zoho.pulse.pulseapi.ZohoPulseAPI): posts the (URL-encoded)
// content to the stream URL set as PULSE_STREAM_URL.
package com.zoho.pulse.pulseapi;

public class ZohoPulseAPI implements ZohoPulseAPIInterface
{
    public String addStream(String authToken, String content) throws Exception
    {
        return PulseHttp.post("PULSE_STREAM_URL", "authtoken=" + java.net.URLEncoder.encode(authToken == null ? "" : authToken, "UTF-8") + "&content=" + content);
    }
}
