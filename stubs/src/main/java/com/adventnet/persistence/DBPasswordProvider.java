// Stand-in for the host persistence layer's database password provider: the stored password is
// encrypted with the server's crypt tag and given back in plain text.
package com.adventnet.persistence;

import com.zoho.framework.utils.crypto.CryptoUtil;

public class DBPasswordProvider
{
    public String getPassword(Object encrypted) throws Exception
    {
        return CryptoUtil.decrypt(String.valueOf(encrypted), 2);
    }
}
