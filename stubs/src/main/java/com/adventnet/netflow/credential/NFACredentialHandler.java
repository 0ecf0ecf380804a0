// Stand-in for the flow-analysis add-on's user scope look-up (com.adventnet.netflow.credential.NFACredentialHandler,
// a sibling product). The add-on is not installed: every user's scope is empty.
package com.adventnet.netflow.credential;

public class NFACredentialHandler
{
    private static final NFACredentialHandler INSTANCE = new NFACredentialHandler();

    public static NFACredentialHandler getInstance() { return INSTANCE; }

    public NFACredentialBean getUserGroupRole(long userID) { return new NFACredentialBean(); }
}
