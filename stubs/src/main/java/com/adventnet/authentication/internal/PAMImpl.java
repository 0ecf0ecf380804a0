// Stand-in for the host authentication framework's PAMImpl: runs the authenticator that the request's
// AUTHRULE_NAME names (a class of com.adventnet.authentication.lm; ADAuthenticator, the local password check,
// when none) and gives the subject of the login when it authenticates and its user's status is active, null when not.
package com.adventnet.authentication.internal;

import com.adventnet.authentication.PAMException;
import com.adventnet.authentication.lm.ADAuthenticator;
import com.adventnet.authentication.util.AuthUtil;

import java.security.Principal;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

public class PAMImpl
{
    public Subject validate(String loginName, String password, String serviceName, HttpServletRequest request) throws PAMException, LoginException
    {
        String rule = request.getParameter("AUTHRULE_NAME");
        ADAuthenticator auth;
        try {
            auth = (rule == null || rule.trim().equals("")) ? new ADAuthenticator()
                    : (ADAuthenticator) Class.forName("com.adventnet.authentication.lm." + rule).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new PAMException("Unknown authentication rule " + rule);
        }
        auth.initialize(loginName, password, serviceName, request);
        if (!auth.authenticate() || !isActive(loginName, request.getParameter("domainName"))) {
            return null;
        }
        final String name = loginName;
        Subject subject = new Subject();
        subject.getPrincipals().add(new Principal() {
            public String getName() { return name; }
        });
        return subject;
    }

    /** Whether the login's user (in the request's domain, else the local one) is active: its status (AaaUserStatus) ACTIVE, or none kept. */
    private static boolean isActive(String loginName, String domain) throws LoginException
    {
        try {
            Long userId = AuthUtil.getUserId(loginName, domain);
            userId = userId != null ? userId : AuthUtil.getUserId(loginName);
            return userId == null || AuthUtil.isUserActive(userId);
        } catch (Exception e) {
            throw (LoginException) new LoginException(e.getMessage()).initCause(e);
        }
    }
}
