// Stand-in for the RSS feed framework's feed item (sibling product library).
package com.adventnet.rss.core;

import java.net.URL;

public interface ItemIF {

    String getGuid();

    String getDescription();

    URL getLink();
}
