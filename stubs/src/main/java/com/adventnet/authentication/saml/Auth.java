// Stand-in for the host framework's SAML login (com.adventnet.authentication.saml.Auth): the served SAML
// toolkit (java-saml) reads the identity provider's response of the request and checks its signature,
// issuer, audience, destination and validity times against the settings.
package com.adventnet.authentication.saml;

import com.onelogin.saml2.settings.Saml2Settings;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Auth
{
    private final com.onelogin.saml2.Auth auth;

    public Auth(Saml2Settings settings, HttpServletRequest request, HttpServletResponse response) throws SamlException
    {
        try {
            auth = new com.onelogin.saml2.Auth(settings, request, response);
        } catch (Exception e) {
            throw new SamlException("Invalid SAML settings: " + e.getMessage(), e);
        }
    }

    /** Reads the SAMLResponse parameter; a response that fails a check throws with the reason. */
    public void processResponse() throws SamlException
    {
        try {
            auth.processResponse();
        } catch (Exception e) {
            throw new SamlException(String.valueOf(e.getMessage()), e);
        }
        if (!auth.getErrors().isEmpty()) {
            throw new SamlException(auth.getLastErrorReason() != null ? auth.getLastErrorReason() : String.valueOf(auth.getErrors()));
        }
    }

    public boolean isAuthenticated()
    {
        return auth.isAuthenticated();
    }

    public String getNameId()
    {
        return auth.getNameId();
    }

    public String getNameIdFormat()
    {
        return auth.getNameIdFormat();
    }
}
