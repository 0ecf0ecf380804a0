// Stand-in for the host framework's data dictionary: the tables of the connected database.
package com.adventnet.db.persistence.metadata;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

public class DataDictionary {
    public TableDefinition getTableDefinitionByName(String tableName) {
        return MetaDataUtil.getTableDefinitionByName(tableName);
    }
}
