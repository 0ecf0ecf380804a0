// Stand-in for the configuration-manager add-on's grid registry (a sibling product): the add-on is
// not installed, so it defines no grids.
package com.adventnet.ncm.api;

public class ApiClientGridManager
{
    private static final ApiClientGridManager INSTANCE = new ApiClientGridManager();

    public static ApiClientGridManager getInstance() { return INSTANCE; }

    public ApiClientGrid getApiClientGrid(String gridId) { return null; }
}
