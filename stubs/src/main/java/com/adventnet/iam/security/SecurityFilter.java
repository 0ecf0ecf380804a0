// Stand-in for the host framework's security filter, which runs before the program's servlets: for a
// request carrying an apiKey it finds the key's user in the "apicache" (ITOMCacheUtil, filled by
// UserCacheUtil) and holds that user's details (USERNAME, USERID, LOGIN_ID, ...) plus the client address
// in APIThreadLocal for the request, removing them when the request ends. Rejecting an unknown key is
// left to the program's servlet. With "session-required" set (the web client's push channel), a request without a
// signed-in session (no USERNAME in it) is refused with 403, as the host refuses the web client's requests.
package com.adventnet.iam.security;

import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.nms.util.NmsUtil;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class SecurityFilter implements Filter
{
    // The authentication provider named by the filter's "authentication-provider" setting, if any: a request
    // it does not authenticate goes no further; its refusal (IAMSecurityException) is kept on the request for
    // the host's error report valve and answered with 400.
    private ZSecAuthenticationProviderImpl provider;
    private boolean sessionRequired;

    public void init(javax.servlet.FilterConfig config) throws ServletException
    {
        String providerClass = config.getInitParameter("authentication-provider");
        sessionRequired = Boolean.parseBoolean(config.getInitParameter("session-required"));
        try {
            provider = providerClass == null ? null : (ZSecAuthenticationProviderImpl) Class.forName(providerClass).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new ServletException("Cannot load the authentication provider " + providerClass, e);
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
    {
        if (sessionRequired) {
            javax.servlet.http.HttpSession session = ((javax.servlet.http.HttpServletRequest) request).getSession(false);
            if (session == null || session.getAttribute("USERNAME") == null) {
                ((javax.servlet.http.HttpServletResponse) response).sendError(403);
                return;
            }
        }
        if (provider != null) {
            SecurityUtil.setCurrentRequest((javax.servlet.http.HttpServletRequest) request);
            try {
                if (!provider.isAuthenticated((javax.servlet.http.HttpServletRequest) request, (javax.servlet.http.HttpServletResponse) response)) {
                    return;
                }
            } catch (IAMSecurityException e) {
                request.setAttribute(IAMSecurityException.class.getName(), e);
                ((javax.servlet.http.HttpServletResponse) response).sendError(400);
                return;
            } finally {
                SecurityUtil.setCurrentRequest(null);
            }
        }
        String apiKey = request.getParameter("apiKey");
        OpManagerAPICache apicache = apiKey == null ? null : (OpManagerAPICache) ITOMCacheUtil.getInstance().get("apicache", apiKey);
        try {
            if (apicache != null) {
                Properties props = apicache.getProperties();
                props.setProperty("clientAddress", request.getRemoteAddr());
                props.setProperty("userLocale", NmsUtil.language + "_" + NmsUtil.country);
                APIThreadLocal.set(props);
            }
            chain.doFilter(request, response);
        } finally {
            APIThreadLocal.remove();
        }
    }
}
