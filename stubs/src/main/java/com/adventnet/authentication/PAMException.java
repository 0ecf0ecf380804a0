// Stand-in for the host authentication framework's PAMException: a login that the framework could not process.
package com.adventnet.authentication;

public class PAMException extends Exception
{
    public PAMException(String message)
    {
        super(message);
    }
}
