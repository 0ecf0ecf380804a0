// Stand-in for the host security framework's request throttling rule (com.adventnet.iam.security.ThrottlesRule):
// only the kinds of user key a throttle counts requests by.
package com.adventnet.iam.security;

public class ThrottlesRule
{
    public enum UserKeysName { ZUID }
}
