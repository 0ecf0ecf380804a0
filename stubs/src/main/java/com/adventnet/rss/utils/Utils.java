// Stand-in for the RSS feed framework's utilities (sibling product library): stored feed passwords are base64 text.
package com.adventnet.rss.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Utils {

    public static String convertFromBase(String str) {
        if (str == null) {
            return null;
        }
        return new String(Base64.getDecoder().decode(str), StandardCharsets.UTF_8);
    }

    public static String convertToBase(String str) {
        if (str == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
    }
}
