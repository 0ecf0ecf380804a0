// Stand-in for the host framework's SAML failure (com.adventnet.authentication.saml.SamlException):
// a SAML response that cannot be read or does not pass the checks.
package com.adventnet.authentication.saml;

public class SamlException extends Exception
{
    public SamlException(String message)
    {
        super(message);
    }

    public SamlException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
