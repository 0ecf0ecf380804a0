// Stand-in for the host licence framework's command helper: the users a licence file names. No
// licence file is read here, so it names none.
package com.adventnet.tools.prevalent;

import java.util.Vector;

public class CMDClass
{
    public Vector getUserList(String licenseFile)
    {
        return new Vector();
    }
}
