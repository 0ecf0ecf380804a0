// Stand-in for the host framework's read-only query filter.
package com.adventnet.db.api;

import java.util.regex.Pattern;

public class FilterReadOnlyQueries {
    private static final Pattern WRITE = Pattern.compile("\\b(insert|update|delete|drop|alter|create|truncate|grant|revoke|copy|into|merge|call|do|lock|vacuum|set)\\b");

    /** True for one SELECT (or WITH ... SELECT) statement that writes nothing. */
    public static boolean isReadOnly(String query) {
        if (query == null) return false;
        String q = query.trim().toLowerCase();
        if (!(q.startsWith("select") || q.startsWith("with")) || q.contains(";")) return false;
        return !WRITE.matcher(q.replaceAll("'([^']|'')*'", "''")).find();
    }
}
