// Stand-in for the collaboration service's account client (com.zoho.pulse.pulseapi.iamapi.ZohoIAMAPI): asks the account
// server set as PULSE_AUTH_URL for a token; its answer (e.g. "AUTHTOKEN=..." or "RESULT=FALSE") is returned as it is.
package com.zoho.pulse.pulseapi.iamapi;

import com.zoho.pulse.pulseapi.PulseHttp;

import java.net.URLEncoder;

public class ZohoIAMAPI implements ZohoIAMAPIInterface
{
    public String generateAuthToken(String emailId, String password, String scope) throws Exception
    {
        return PulseHttp.post("PULSE_AUTH_URL", "EMAIL_ID=" + emailId + "&PASSWORD=" + URLEncoder.encode(password, "UTF-8") + "&SCOPE=" + URLEncoder.encode(scope, "UTF-8"));
    }
}
