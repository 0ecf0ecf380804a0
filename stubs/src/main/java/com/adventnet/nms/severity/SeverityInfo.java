// Stand-in for the host framework's severity table (com.adventnet.nms.severity.SeverityInfo): the
// alarm severities, highest first, with their numbers and names (Critical 1, Major 2, Minor 3,
// Warning 4, Clear 5, Info 6, Unknown 7).
package com.adventnet.nms.severity;

import java.util.ArrayList;
import java.util.List;

public class SeverityInfo
{
    private static SeverityInfo instance = null;
    private final List<SeverityNode> nodes = new ArrayList<>();

    private SeverityInfo()
    {
        String[][] table = {{"1", "Critical", "critical.png"}, {"2", "Major", "major.png"}, {"3", "Minor", "minor.png"},
                {"4", "Warning", "warning.png"}, {"5", "Clear", "clear.png"}, {"6", "Info", "info.png"}, {"7", "Unknown", "unknown.png"}};
        for (String[] row : table) {
            nodes.add(new SeverityNode(Integer.parseInt(row[0]), row[1], row[2]));
        }
    }

    public static synchronized SeverityInfo getInstance()
    {
        if (instance == null) {
            instance = new SeverityInfo();
        }
        return instance;
    }

    /** The number of the named severity (case-insensitive; the product's names Trouble, Attention, Service Down are 2, 3, 4); -1 for an unknown name. */
    public int getValue(String name)
    {
        for (SeverityNode n : nodes) {
            if (n.getName().equalsIgnoreCase(name)) {
                return n.getValue();
            }
        }
        String[] productNames = {"Trouble", "Attention", "Service Down"};
        for (int i = 0; i < productNames.length; i++) {
            if (productNames[i].equalsIgnoreCase(name)) {
                return i + 2;
            }
        }
        return -1;
    }

    /** The name of the severity number; null for an unknown number. */
    public String getName(int value)
    {
        SeverityNode n = getSeverityNode(value);
        return n == null ? null : n.getName();
    }

    public SeverityNode getSeverityNode(int value)
    {
        for (SeverityNode n : nodes) {
            if (n.getValue() == value) {
                return n;
            }
        }
        return null;
    }

    public int getClear() { return getValue("Clear"); }
    public int getUnknown() { return getValue("Unknown"); }
    public int getCritical() { return getValue("Critical"); }

    /** Lower numbers are more severe. */
    public boolean isDescending() { return false; }

    /** Negative when the first severity is less severe than the second, 0 when equal, positive when more. */
    public int compare(int first, int second)
    {
        return Integer.compare(second, first);
    }

    public SeverityIterator getIterator() { return new SeverityIterator(nodes); }
}
