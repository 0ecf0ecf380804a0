package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;

/**
 * Server helpers: text replacement and the web client's settings.
 */
public class OpManagerUtil {

    private static OpManagerUtil opmUtil = null;
    private Properties uiProps = null;

    private OpManagerUtil() {
    }

    public static synchronized OpManagerUtil getInstance() {
        if (opmUtil == null) {
            opmUtil = new OpManagerUtil();
        }
        return opmUtil;
    }

    /** Replaces every match of the pattern in the text by the replacement, taken literally. */
    public String findAndReplaceAll(String text, String pattern, String replacement) {
        if (text == null) {
            return null;
        }
        return text.replaceAll(pattern, Matcher.quoteReplacement(replacement == null ? "" : replacement));
    }

    /** The web client's settings (conf/uiproperties.conf under the server home), read once. */
    public synchronized Properties getUIProps() {
        if (uiProps == null) {
            uiProps = new Properties();
            File file = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "uiproperties.conf");
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    uiProps.load(in);
                } catch (Exception e) {
                    OpManagerLogger.printErr(4, "OpManagerUtil: cannot read " + file, e);
                }
            }
        }
        return uiProps;
    }
}
