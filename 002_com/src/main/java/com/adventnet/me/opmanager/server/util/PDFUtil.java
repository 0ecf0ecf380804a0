package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.NmsUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The report exports' (PDF) helpers.
 */
public class PDFUtil {

    private static final Pattern WORD = Pattern.compile("[A-Za-z]+");

    /**
     * A date and time in the default (English) format with its words (month, AM/PM) in the
     * server's language: "Mar 4, 2026 10:15:00 AM" keeps its numbers and takes each word's
     * translation.
     */
    public String I18nDataAndTime(String dateTime) {
        if (dateTime == null) {
            return null;
        }
        Matcher m = WORD.matcher(dateTime);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(NmsUtil.GetString(m.group())));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
