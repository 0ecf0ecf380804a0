// Stand-in for the host security framework's request helper (com.adventnet.iam.security.SecurityUtil): the
// request the security filter is handling on this thread.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

public class SecurityUtil
{
    private static final ThreadLocal<HttpServletRequest> CURRENT = new ThreadLocal<>();

    public static HttpServletRequest getCurrentRequest()
    {
        return CURRENT.get();
    }

    static void setCurrentRequest(HttpServletRequest request)
    {
        if (request == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(request);
        }
    }
}
