// Stand-in for the flow-analysis add-on's user scope (com.adventnet.netflow.credential.NFACredentialBean, a sibling
// product): the interfaces, access points and groups a user is associated with, as comma-separated ids.
// The add-on is not installed, so a user is associated with none.
package com.adventnet.netflow.credential;

public class NFACredentialBean
{
    public String getAssociatedInterfaceIdStr() { return ""; }

    public String getAssociatedAccessPointIdStr() { return ""; }

    public String getAssociatedIntfGrpIdStr() { return ""; }

    public String getAssociatedIpGrpIdStr() { return ""; }

    public String getAssociatedApGrpIdStr() { return ""; }

    public String getAssociatedSSIDGrpIdStr() { return ""; }
}
