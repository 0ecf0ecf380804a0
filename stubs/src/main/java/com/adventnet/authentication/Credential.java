// Stand-in for the host authentication framework's Credential: who the current request acts as.
package com.adventnet.authentication;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Credential
{
    private final Long userId, loginId, accountId, sessionId, localeId;
    private final String loginName, serviceName, hostAddress;
    private final TimeZone timeZone;
    private final Locale locale;
    private final List<String> roles;

    public Credential(Long userId, Long loginId, Long accountId, Long sessionId, Long localeId, String loginName,
            String serviceName, String hostAddress, TimeZone timeZone, Locale locale, List<String> roles)
    {
        this.userId = userId;
        this.loginId = loginId;
        this.accountId = accountId;
        this.sessionId = sessionId;
        this.localeId = localeId;
        this.loginName = loginName;
        this.serviceName = serviceName;
        this.hostAddress = hostAddress;
        this.timeZone = timeZone;
        this.locale = locale;
        this.roles = roles;
    }

    public Long getUserId() { return userId; }

    public Long getLoginId() { return loginId; }

    public Long getAccountId() { return accountId; }

    public String getLoginName() { return loginName; }

    public String getServiceName() { return serviceName; }

    public List<String> getRoles() { return roles; }
}
