// Stand-in for the host authentication framework's PAMImpl: runs the authenticator that the request's
// AUTHRULE_NAME names (a class of com.adventnet.authentication.lm; ADAuthenticator, the local password check,
// when none) and gives the subject of the login when it authenticates, null when it does not.
package com.adventnet.authentication.internal;

import com.adventnet.authentication.PAMException;
import com.adventnet.authentication.lm.ADAuthenticator;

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
        if (!auth.authenticate()) {
            return null;
        }
        final String name = loginName;
        Subject subject = new Subject();
        subject.getPrincipals().add(new Principal() {
            public String getName() { return name; }
        });
        return subject;
    }
}
