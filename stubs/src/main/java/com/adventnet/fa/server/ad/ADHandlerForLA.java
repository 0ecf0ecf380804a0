// Stand-in for the firewall analyzer add-on's Active Directory handler (a sibling product, not installed here):
// no domain is added to it, so it gives no id.
package com.adventnet.fa.server.ad;

import java.util.HashMap;

public class ADHandlerForLA
{
    public static Long addNewAD(String domainController, String domainName, String userName, String password, HashMap<Integer, String> devices, boolean isUpdate, Object props)
    {
        return null;
    }
}
