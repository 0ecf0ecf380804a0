// Stand-in for the log-analysis framework's report table (sibling product): its rows, each a list
// of column values.
package com.adventnet.la;

import java.util.ArrayList;
import java.util.List;

public class TableDatasetModel
{
    public List tableData = new ArrayList();
}
