// Stand-in for the RSS feed framework's channel (sibling product library).
package com.adventnet.rss.core;

import java.util.Collection;

public interface ChannelIF {

    Collection getItems();
}
