// Stand-in for the firewall-analysis product's report table builder (a sibling product, not
// installed): every report table is empty.
package com.adventnet.fa.server.api;

import com.adventnet.la.TableDatasetModel;

import java.util.Map;

public class TableTagAPIWrapper
{
    private static final TableTagAPIWrapper INSTANCE = new TableTagAPIWrapper();

    public static TableTagAPIWrapper getInstance() { return INSTANCE; }

    public TableDatasetModel getFinalDatasetModel(Map reportContext) { return new TableDatasetModel(); }
}
