// Stand-in for the host security framework's IAMSecurityException: a request refused by the security
// layer, with the error code, the request it came from and the parameter rule it broke.
package com.adventnet.iam.security;

import java.util.List;
import org.json.JSONObject;

public class IAMSecurityException extends RuntimeException
{
    private final String errorCode;
    private final String uri;
    private final String remoteAddr;
    private final String referer;
    private ParameterRule parameterRule;
    private ParameterRule embedParameterRule;
    private List<JSONObject> jsonExceptionTrace;

    public IAMSecurityException(String errorCode)
    {
        this(errorCode, null, null, null);
    }

    public IAMSecurityException(String errorCode, String uri, String remoteAddr, String referer)
    {
        super(errorCode);
        this.errorCode = errorCode;
        this.uri = uri;
        this.remoteAddr = remoteAddr;
        this.referer = referer;
    }

    public String getErrorCode() { return errorCode; }
    public String getUri() { return uri; }
    public String getRemoteAddr() { return remoteAddr; }
    public String getReferer() { return referer; }
    public ParameterRule getParameterRule() { return parameterRule; }
    public void setParameterRule(ParameterRule parameterRule) { this.parameterRule = parameterRule; }
    public ParameterRule getEmbedParameterRule() { return embedParameterRule; }
    public void setEmbedParameterRule(ParameterRule embedParameterRule) { this.embedParameterRule = embedParameterRule; }
    public List<JSONObject> getJsonExceptionTrace() { return jsonExceptionTrace; }
    public void setJsonExceptionTrace(List<JSONObject> jsonExceptionTrace) { this.jsonExceptionTrace = jsonExceptionTrace; }
}
