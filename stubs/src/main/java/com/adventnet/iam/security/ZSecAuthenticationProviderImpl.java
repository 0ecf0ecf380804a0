// Stand-in for the host security framework's default authentication provider
// (com.adventnet.iam.security.ZSecAuthenticationProviderImpl): a request is authenticated when it carries a
// signed-in user; the registration time of a sign-in ticket is not known (-1). The program's provider
// extends it and is named by the security filter's "authentication-provider" setting.
package com.adventnet.iam.security;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ZSecAuthenticationProviderImpl
{
    public boolean isAuthenticated(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        return request.getUserPrincipal() != null;
    }

    public long getUserRegisteredTime(String iamTicket)
    {
        return -1;
    }
}
