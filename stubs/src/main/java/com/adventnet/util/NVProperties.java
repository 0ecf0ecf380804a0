// Stand-in for the host framework's NVProperties (com.adventnet.util): name/value properties that travel between servers.
package com.adventnet.util;

import java.util.Properties;

public class NVProperties extends Properties
{
    private static final long serialVersionUID = 1L;
}
