// Stand-in for the collaboration service's client library (com.zoho.pulse.pulseapi.ZohoPulseAPIInterface, not served by
// Maven Central): posts a status to the service's stream.
package com.zoho.pulse.pulseapi;

public interface ZohoPulseAPIInterface
{
    String addStream(String authToken, String content) throws Exception;
}
