// Stand-in for the host authentication framework's AuthDBUtil: builds the credential of a login name
// from the AaaLogin/AaaAccount rows.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

public class AuthDBUtil
{
    public static Credential constructCredential(String loginName, String serviceName, String domainName) throws Exception
    {
        Criteria criteria = new Criteria(new Column("AaaLogin", "NAME"), loginName, 0);
        if (domainName != null) {
            criteria = criteria.and(new Criteria(new Column("AaaLogin", "DOMAINNAME"), domainName, 0));
        }
        DataObject dobj = DataAccess.get(new ArrayList<String>(Arrays.asList("AaaLogin", "AaaAccount")), criteria);
        Long userId = dobj.isEmpty() ? null : (Long) dobj.getFirstValue("AaaLogin", "USER_ID");
        Long loginId = dobj.isEmpty() ? null : (Long) dobj.getFirstValue("AaaLogin", "LOGIN_ID");
        Long accountId = dobj.containsTable("AaaAccount") ? (Long) dobj.getFirstValue("AaaAccount", "ACCOUNT_ID") : null;
        return new Credential(userId, loginId, accountId, -1L, -1L, loginName, serviceName, null, TimeZone.getDefault(), Locale.getDefault(), new ArrayList<String>());
    }

    // The login of the name in the domain with its accounts (AaaLogin, AaaAccount).
    public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws Exception
    {
        Criteria criteria = new Criteria(new Column("AaaLogin", "NAME"), loginName, 0)
                .and(new Criteria(new Column("AaaLogin", "DOMAINNAME"), domainName == null ? "-" : domainName, 0));
        DataObject dobj = DataAccess.get(new ArrayList<String>(Arrays.asList("AaaLogin", "AaaAccount")), criteria);
        return dobj;
    }
}
