// Stand-in for the host authentication framework's PAM: the login entry. It hands the login to the PAM
// implementation the start registered (conf/registrations.conf: "PAM setPAMImpl CLASS"), the host's own one else.
package com.adventnet.authentication;

import com.adventnet.authentication.internal.PAMImpl;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;

public class PAM
{
    public static final String DOMAINNAME = "domainName";

    private static PAMImpl pamImpl = new PAMImpl();

    public static void setPAMImpl(PAMImpl impl)
    {
        pamImpl = impl;
    }

    /** The subject of the authenticated login; null when the authenticator refuses it. */
    public static Subject login(String loginName, String password, String domainName, HttpServletRequest request) throws Exception
    {
        return pamImpl.validate(loginName, password, "System", request);
    }
}
