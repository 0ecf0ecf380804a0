/*
 * Extends the parent SAML response servlet in two ways. It splits the IdP name ID into a userName
 * and an optional upper-cased domain, and it intercepts test-connection responses. doGet and
 * doPost both ask ITOMSAMLUtil whether the request is a test connection. If so,
 * processTestConnection records per-step statuses in the test-connection map held by ITOMSAMLUtil,
 * stores the name ID in the session, and then either redirects to the logout servlet or sends the
 * result. Other requests go to the parent handler, and any exception is rethrown as a
 * ServletException.
 */
package com.adventnet.me.itom.framework.usermgmnt.saml.servlet;

import com.adventnet.authentication.saml.Auth;
import com.adventnet.authentication.saml.SamlException;
import com.adventnet.authentication.saml.SamlResponseServelt;
import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.me.itom.framework.usermgmnt.saml.ITOMSAMLUtil;
import com.adventnet.me.itom.framework.usermgmnt.saml.ITOMSAMLUtil.TestConnectionStatus;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class added to override the {@link SamlResponseServelt} class to map network username against a domain
 * and also to add the test connection functionality to the SAML configurations.
 *
 * This class overriden as getAccountDetails and doGet/doPost needs modification.
 */
public class ITOMSamlResponseServlet extends SamlResponseServelt {

    protected Properties getAccountDetails(HttpServletRequest request, Auth auth) throws Exception {
        Properties accountProps = new Properties();
        // Fetch the username
        String name = auth.getNameId();
        String domainName = null;

        // Seperate the domain and username
        if (name.contains("\\")) {
            domainName = name.substring(0, name.indexOf('\\'));
            name = name.substring(name.indexOf('\\') + 1);
        }
        accountProps.setProperty("userName", name);

        // For AD users, adding domain name is mandatory so this is necessary only radius users login in to any domain
        if (domainName == null) {
            // Get user details based on the username
            Long userId = MickeyLiteUtil.getUserId(name);
            // A user unknown to MickeyLiteUtil keeps a null domain and is identified by name
            // alone.
            if (userId != null) {
                OpManagerAPICache apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", userId);
                String authMethod = apicache.getAuthMethod();
                if (authMethod.equals("radius")) {
                    domainName = apicache.getDomainName();
                }
            }
        }

        // Add domain name if equired
        if (domainName != null) {
            accountProps.setProperty("domain", domainName.toUpperCase());
        }
        return accountProps;
    }

    /**
     * Reads and rewrites the map from ITOMSAMLUtil.getTestConnectionData. Its "loginResults" and
     * "summary" entries must already exist, because put is called on them directly.
     */
    private void processTestConnection(HttpServletRequest request, HttpServletResponse response) throws Exception{
        Map<String, Map<String, TestConnectionStatus>> testConnectionData = ITOMSAMLUtil.getInstance().getTestConnectionData();
        String contextPath = SamlUtil.getContextPath(request);
        // With SAML disabled, the error message is stored on the current session and the browser
        // is sent to the context root.
        if(!AuthUtil.getAuthHandler().isSamlEnabled(request)){
            request.getSession(false).setAttribute("SAML_errorCode", "SAML authentication is disabled");
            response.sendRedirect(contextPath);
            return;
        }
        Auth auth = new Auth(AuthUtil.getAuthHandler().getSamlSettings(request), request, response);
        String domain = null;
        String name = null;
        try {
            // processResponse must run before getAccountDetails and isAuthenticated, which read
            // the parsed name ID and result.
            auth.processResponse();
            Properties accountProps = getAccountDetails(request, auth);
            name = accountProps.getProperty("userName");
            domain = accountProps.getProperty("domain");

            Map<String, TestConnectionStatus> loginResults = testConnectionData.get("loginResults");
            Map<String, TestConnectionStatus> summary = testConnectionData.get("summary");

            // Adding user validation results to login details of test connection
            if (auth.isAuthenticated()) {
                // The summary becomes SUCCESS only when both SAML authentication and the local
                // account check pass; a failure leaves its earlier status.
                if (validateUserAccount(name, domain, request, auth)) {
                    loginResults.put("userValidation", TestConnectionStatus.SUCCESS);
                    summary.put("status", TestConnectionStatus.SUCCESS);
                    testConnectionData.put("summary", summary);
                } else {
                    loginResults.put("userValidation", TestConnectionStatus.FAILED);
                }
            } else {
                loginResults.put("userValidation", TestConnectionStatus.FAILED);
            }

            // Update login results
            for (String key : loginResults.keySet()) {
                if (!key.equals("userValidation")) {
                    loginResults.put(key, TestConnectionStatus.SUCCESS);
                }
            }
            testConnectionData.put("loginResults", loginResults);

            ITOMSAMLUtil.getInstance().setTestConnectionData(testConnectionData);
            request.getSession(false).setAttribute("saml.nameID", auth.getNameId());
	        request.getSession(false).setAttribute("saml.nameIDFormat", auth.getNameIdFormat());

        } catch (SamlException e) {
            e.printStackTrace();
            ITOMSAMLUtil.getInstance().processTestConnectionError(e);
        }

        // If IDP logout is available, redirect to the logout servlet for the test connection, else send the test connection response
        Map<String, String> samlDetails = ITOMSAMLUtil.getInstance().getSAMLDetails();
        // A missing flag parses as false, so the result is sent directly.
        boolean isIDPLogoutAvailable = Boolean.valueOf(samlDetails.get("isIDPLogoutAvailable"));

        if (isIDPLogoutAvailable) {
            // Both the session attribute and the testConnection query parameter mark this logout
            // as part of the test.
            request.getSession(false).setAttribute("testConnection", true);
            String serverUrl = ITOMSAMLUtil.getInstance().getServerURL();
            response.sendRedirect(response.encodeRedirectURL(serverUrl + "/sso_logoutreq?testConnection=true"));
        } else {
            ITOMSAMLUtil.getInstance().sendTestconnectionResponse(request);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            // The same dispatch runs for GET and POST, so a test response is handled whichever
            // method carries it.
            if (ITOMSAMLUtil.getInstance().isTestConnection(request)) {
                processTestConnection(request, response);
            } else {
                super.doGet(request, response);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServletException("Exception during SAML authentication" + e);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {
        try {
            if (ITOMSAMLUtil.getInstance().isTestConnection(request)) {
                processTestConnection(request, response);
            } else {
                super.doPost(request, response);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServletException("Exception during SAML authentication" + e);
        }
    }
}
