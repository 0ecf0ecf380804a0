// Stand-in for the configuration-manager add-on's remote grid definition (a sibling product).
package com.adventnet.ncm.api;

import java.util.List;

public class ApiClientGrid
{
    public String getGridId() { return null; }
    public String getApiURL() { return null; }
    public boolean isRemote() { return false; }
    public String getDataURL() { return null; }
    public String getTimefilterParam() { return null; }
    public List getColNamesLists() { return null; }
    public List getColModelList() { return null; }
}
