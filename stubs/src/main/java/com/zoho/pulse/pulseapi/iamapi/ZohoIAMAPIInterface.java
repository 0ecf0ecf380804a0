// Stand-in for the collaboration service's account client (com.zoho.pulse.pulseapi.iamapi.ZohoIAMAPIInterface): makes an
// authentication token for an account.
package com.zoho.pulse.pulseapi.iamapi;

public interface ZohoIAMAPIInterface
{
    String generateAuthToken(String emailId, String password, String scope) throws Exception;
}
