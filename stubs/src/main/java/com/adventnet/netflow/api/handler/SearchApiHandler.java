// Stand-in for the flow analyzer's search API (a sibling product, not installed): it finds nothing.
package com.adventnet.netflow.api.handler;

import java.util.HashMap;

public class SearchApiHandler
{
    private static SearchApiHandler instance = null;

    public static synchronized SearchApiHandler getInstance()
    {
        if (instance == null) {
            instance = new SearchApiHandler();
        }
        return instance;
    }

    public HashMap doNFASearch(String searchString, String type, String apiKey)
    {
        return new HashMap();
    }
}
