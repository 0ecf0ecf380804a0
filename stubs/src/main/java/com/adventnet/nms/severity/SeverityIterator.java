// Stand-in for the host framework's severity iterator: walks the severities from the highest
// (Critical) down to Clear.
package com.adventnet.nms.severity;

import java.util.List;

public class SeverityIterator
{
    private final List<SeverityNode> nodes;
    private int pos = 0;

    SeverityIterator(List<SeverityNode> nodes)
    {
        this.nodes = nodes;
    }

    public void moveToHighest() { pos = 0; }

    public void moveToClear()
    {
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).getName().equals("Clear")) {
                pos = i;
            }
        }
    }

    public int getCurrent() { return nodes.get(pos).getValue(); }

    /** The next more severe severity, staying at the highest. */
    public int getPrevious()
    {
        if (pos > 0) {
            pos--;
        }
        return nodes.get(pos).getValue();
    }

    /** The severity n steps more severe, staying at the highest. */
    public int getPrevious(int n)
    {
        pos = Math.max(0, pos - n);
        return nodes.get(pos).getValue();
    }

    /** The next less severe severity, staying at the lowest. */
    public int getNext()
    {
        if (pos < nodes.size() - 1) {
            pos++;
        }
        return nodes.get(pos).getValue();
    }
}
