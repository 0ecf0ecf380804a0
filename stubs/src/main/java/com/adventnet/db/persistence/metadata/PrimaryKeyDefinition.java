// Stand-in for the host framework's primary key definition, read from the database's own metadata.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition implements Serializable {
    private final List<String> columnList = new ArrayList<>();

    public List<String> getColumnList() {
        return columnList;
    }

    public String toString() {
        return "PK" + columnList;
    }
}
