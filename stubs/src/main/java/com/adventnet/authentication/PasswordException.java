// Stand-in for the host authentication framework's PasswordException: a password refused by the
// account service (its message tells why).
package com.adventnet.authentication;

public class PasswordException extends Exception
{
    public PasswordException(String message)
    {
        super(message);
    }
}
