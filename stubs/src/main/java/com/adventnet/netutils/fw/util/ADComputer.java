// Stand-in for the address-management add-on's Active Directory reader (com.adventnet.netutils, a sibling
// product): reads the computer objects of the domain from its domain controller over LDAP (JNDI; anonymous
// bind when no user is given) and, for the local network's automatic discovery, hands them to
// AutoDiscovery.adDeviceMap as the add-on did.
package com.adventnet.netutils.fw.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

import com.adventnet.me.opmanager.server.discovery.AutoDiscovery;

public class ADComputer
{
    public ADComputer()
    {
    }

    /**
     * The computers of the domain: one map each with its name, dNSHostName and operatingSystem. The
     * first argument (the add-on's domain id) is not used here.
     */
    public List getADComputers(long domainID, String domainName, String domainController, String userName, String password) throws Exception
    {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + domainController + ":389");
        env.put("com.sun.jndi.ldap.connect.timeout", "10000");
        if (userName != null)
        {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, userName.contains("@") || userName.contains("\\") ? userName : userName + "@" + domainName);
            env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
        }
        StringBuilder base = new StringBuilder();
        for (String part : domainName.split("\\."))
        {
            base.append(base.length() == 0 ? "" : ",").append("DC=").append(part);
        }
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setReturningAttributes(new String[]{"name", "dNSHostName", "operatingSystem"});
        List computers = new ArrayList();
        InitialLdapContext ctx = new InitialLdapContext(env, null);
        try
        {
            NamingEnumeration results = ctx.search(base.toString(), "(objectClass=computer)", controls);
            while (results.hasMore())
            {
                Attributes attrs = ((SearchResult) results.next()).getAttributes();
                HashMap computer = new HashMap();
                for (String attrName : new String[]{"name", "dNSHostName", "operatingSystem"})
                {
                    Attribute attr = attrs.get(attrName);
                    if (attr != null && attr.get() != null)
                    {
                        computer.put(attrName, String.valueOf(attr.get()));
                    }
                }
                if (computer.get("dNSHostName") != null && computer.get("operatingSystem") != null)
                {
                    computers.add(computer);
                }
            }
        }
        finally
        {
            ctx.close();
        }
        if (AutoDiscovery.isAutoDomainDiscovery)
        {
            AutoDiscovery.adDeviceMap.addAll(computers);
        }
        return computers;
    }
}
