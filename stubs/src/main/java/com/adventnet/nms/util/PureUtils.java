// Stand-in for the host framework's PureUtils: the server's root and conf folders.
package com.adventnet.nms.util;

import java.io.File;

public class PureUtils
{
    public static String rootDir = new File(System.getProperty("server.dir", System.getProperty("user.dir"))).getAbsolutePath();
    public static String confDir = rootDir + File.separator + "conf" + File.separator;
}
