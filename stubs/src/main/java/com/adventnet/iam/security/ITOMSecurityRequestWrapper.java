// Stand-in for the host framework's product request wrapper over the security filter's wrapper:
// gives the uploaded files of a multipart request as the SecurityRequestWrapper parsed them.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequestWrapper;

public class ITOMSecurityRequestWrapper extends HttpServletRequestWrapper
{
    private final SecurityRequestWrapper request;

    public ITOMSecurityRequestWrapper(SecurityRequestWrapper request)
    {
        super(request);
        this.request = request;
    }

    public UploadedFileItem getMultipartParameter(String name)
    {
        return request.getMultipartParameter(name);
    }
}
