package com.adventnet.me.opmanager.chart;

import com.adventnet.nms.util.PureUtils;

import java.io.File;

/**
 * Files of the web client's charts and exports.
 */
public class OpManagerServletUtilities {

    /** Creates the temp directory under the server home, where exports are written. */
    public static void createTempDir() {
        new File(PureUtils.rootDir + File.separator + "temp").mkdirs();
    }
}
