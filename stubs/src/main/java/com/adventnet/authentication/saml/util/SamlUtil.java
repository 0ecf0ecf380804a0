// Stand-in for the host framework's SAML helpers (com.adventnet.authentication.saml.util.SamlUtil).
package com.adventnet.authentication.saml.util;

import javax.servlet.http.HttpServletRequest;

public class SamlUtil
{
    /** The web client's start page: the context path, or "/" for the root context. */
    public static String getContextPath(HttpServletRequest request)
    {
        String path = request.getContextPath();
        return path == null || path.isEmpty() ? "/" : path;
    }
}
