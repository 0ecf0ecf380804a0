// Stand-in for the host framework's row range (start row, counted from 1; 0 also means the first row).
package com.adventnet.ds.query;

import java.io.Serializable;

public class Range implements Serializable {
    private final int startIndex;
    private final int numberOfObjects;

    public Range(int startIndex, int numberOfObjects) {
        this.startIndex = startIndex;
        this.numberOfObjects = numberOfObjects;
    }

    public int getStartIndex() { return startIndex; }
    public int getNumberOfObjects() { return numberOfObjects; }

    String toSQL() {
        String s = numberOfObjects > 0 ? " LIMIT " + numberOfObjects : "";
        return startIndex > 1 ? s + " OFFSET " + (startIndex - 1) : s;
    }
}
