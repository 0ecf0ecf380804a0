/*
 * Decides whether a request is authenticated and which user it belongs to. It accepts either a
 * container login (a user principal) or a key that must have an entry under "apicache" in
 * ITOMCacheUtil. The request inputs are the apiKey, probeApiKey and authKey parameters. When
 * NmsUtil.isFWADistributed is set, a CollSeq header replaces probeApiKey. A cached key entry also
 * supplies the user name, and the "userIdcache" entry supplies the user's creation time.
 */
package com.adventnet.me.itom.framework.security;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.ThrottlesRule;
import com.adventnet.iam.security.ZSecAuthenticationProviderImpl;
import com.adventnet.me.opmanager.server.api.APIError;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.nms.util.NmsUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CustomAuthenticationProvider extends ZSecAuthenticationProviderImpl {

    /**
     * Shared cache singleton, fetched once per provider instance; all three methods look up keys
     * and users through it.
     */
    private ITOMCacheUtil cacheUtil = ITOMCacheUtil.getInstance();

    public boolean isAuthenticated(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String apikey = request.getParameter("apiKey");
        String probekey = request.getParameter("probeApiKey");
        String authKey = request.getParameter("authKey");

        if (NmsUtil.isFWADistributed && request.getHeader("CollSeq") != null) {
            probekey = request.getHeader(("CollSeq"));
        }

        // A logged-in principal takes priority over any key and marks the auth type as password.
        if (request.getUserPrincipal() != null) {
            request.setAttribute("ZSEC_AUTH_TYPE", "password");
            return true;
        } else if (apikey != null || probekey != null || authKey != null) {
            String key = null;
            // Precedence is apiKey first, then probeApiKey, then authKey. For example,
            // probeApiKey=p with authKey=a and no apiKey looks up p.
            if (apikey == null && probekey != null) {
                key = probekey;
            } else if (apikey == null && authKey != null) {
                key = authKey;
            } else {
                key = apikey;
            }
            OpManagerAPICache apicache = (OpManagerAPICache) cacheUtil.get("apicache", key);
            // An unknown key writes the API auth-failure response and returns false rather than
            // throwing.
            if (apicache == null) {
                APIError.authFailed(request, response);
                return false;
            }
            return true;
        }
        // Reached only when there is no principal and none of the three keys is present, so a
        // request with no credentials gets an exception rather than false.
        throw new IAMSecurityException("AUTHENTICATION_FAILED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
    }

    public String getAuthenticatedUserId(SecurityRequestWrapper request, ThrottlesRule.UserKeysName userkeyName) {
        String userId = null;
        String apikey = request.getParameter("apiKey");
        String probekey = request.getParameter("probeApiKey");
        if (NmsUtil.isFWADistributed && request.getHeader("CollSeq") != null) {
            probekey = request.getHeader(("CollSeq"));
        }
        String key = null;
        switch (userkeyName) {
            case ZUID:
                if (request.getUserPrincipal() != null) {
                    userId = request.getUserPrincipal().getName();
                } else if (apikey != null || probekey != null) {
                    // Unlike isAuthenticated, here the probe key wins over apiKey and authKey is
                    // ignored, so the same request can resolve to a different key.
                    key = probekey != null ? probekey : apikey;
                    OpManagerAPICache apicache = (OpManagerAPICache) cacheUtil.get("apicache", key);
                    if (apicache == null) {
                        userId = null;
                    } else {
                        userId = apicache.getUserName();
                    }
                }
                break;
            // Any other user-key kind leaves userId null.
            default:
                break;
        }
        return userId;
    }
    
    @Override
    public long getUserRegisteredTime(String iamTicket) {
        HttpServletRequest req = SecurityUtil.getCurrentRequest();
        String username = null, domainName = null;
        Long userId = null;
        // Only principal sessions are mapped to a user id; key-based requests fall through to the
        // parent implementation.
        if (req.getUserPrincipal() != null) {
            username = req.getUserPrincipal().getName();
            domainName = (String) req.getSession().getAttribute("domainName");
            userId = MickeyLiteUtil.getUserId(username, domainName);
        }
        if (userId != null) {
            OpManagerAPICache apicache = (OpManagerAPICache) cacheUtil.get("userIdcache", userId);
            return apicache.getCreatedTime();
        } else {
            return super.getUserRegisteredTime(iamTicket);
        }
    }
}
