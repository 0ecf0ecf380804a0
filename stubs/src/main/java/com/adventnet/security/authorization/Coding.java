// Stand-in for the host framework's Coding (com.adventnet.security.authorization): the reversible encoding
// the host uses for passwords kept in settings files; here the host's CryptoUtil with its own tag.
package com.adventnet.security.authorization;

import com.zoho.framework.utils.crypto.CryptoUtil;

public class Coding
{
    private static final String TAG = "host-coding";

    public Coding()
    {
    }

    public static String convertToNewBase(String plain)
    {
        try
        {
            return CryptoUtil.encrypt(plain, 2, TAG);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public static String convertFromBase(String encoded)
    {
        try
        {
            return CryptoUtil.decrypt(encoded, 2, TAG);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
