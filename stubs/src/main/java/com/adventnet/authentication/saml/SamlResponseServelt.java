// Stand-in for the host framework's SAML response servlet (com.adventnet.authentication.saml.SamlResponseServelt):
// the service provider's assertion consumer. It reads the identity provider's response, takes the account from it
// (getAccountDetails), checks that the account is a login of this server (validateUserAccount) whose user is active
// (AuthUtil.isUserActive, as the form sign-in checks it) and signs that user in to the web session; a failure is
// left in the session as "SAML_errorCode" and the browser goes back to the start page. The SAML exchange
// is kept in the browser's session, so the servlet makes sure there is one.
package com.adventnet.authentication.saml;

import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.nms.util.NmsUtil;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SamlResponseServelt extends HttpServlet
{
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        request.getSession(true);
        super.service(request, response);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        processSamlResponse(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        processSamlResponse(request, response);
    }

    private void processSamlResponse(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        String contextPath = SamlUtil.getContextPath(request);
        try {
            if (!AuthUtil.getAuthHandler().isSamlEnabled(request)) {
                request.getSession().setAttribute("SAML_errorCode", "SAML authentication is disabled");
                response.sendRedirect(contextPath);
                return;
            }
            Auth auth = new Auth(AuthUtil.getAuthHandler().getSamlSettings(request), request, response);
            auth.processResponse();
            Properties account = getAccountDetails(request, auth);
            String name = account.getProperty("userName");
            String domain = account.getProperty("domain");
            if (!auth.isAuthenticated() || !validateUserAccount(name, domain, request, auth)) {
                request.getSession().setAttribute("SAML_errorCode", "No such user: " + name);
            } else if (!AuthUtil.isUserActive((Long) request.getAttribute("SAML_USER_ID"))) {
                request.getSession().setAttribute("SAML_errorCode", "User not active: " + name);
            } else {
                request.getSession().setAttribute("USERNAME", name);
                request.getSession().setAttribute("USER_ID", request.getAttribute("SAML_USER_ID"));
                request.getSession().removeAttribute("SAML_errorCode");
            }
        } catch (SamlException e) {
            request.getSession().setAttribute("SAML_errorCode", e.getMessage());
        } catch (Exception e) {
            throw new ServletException(e);
        }
        response.sendRedirect(contextPath);
    }

    /** "userName" (and "domain") of the account the response names. */
    protected Properties getAccountDetails(HttpServletRequest request, Auth auth) throws Exception
    {
        Properties props = new Properties();
        props.setProperty("userName", auth.getNameId());
        return props;
    }

    /** True when the name (in the domain; none means a local login) is a login of this server. */
    protected boolean validateUserAccount(String name, String domain, HttpServletRequest request, Auth auth) throws Exception
    {
        try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT USER_ID FROM AaaLogin WHERE LOWER(NAME) = LOWER(?) AND UPPER(DOMAINNAME) = UPPER(?)")) {
            ps.setString(1, name);
            ps.setString(2, domain == null || domain.isEmpty() ? "-" : domain);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    request.setAttribute("SAML_USER_ID", rs.getLong(1));
                    return true;
                }
            }
        }
        return false;
    }
}
