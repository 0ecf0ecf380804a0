// Stand-in for the RSS feed framework's feed listener (sibling product library): told of each fetched feed.
package com.adventnet.rss.core;

import java.util.Hashtable;

public interface FeedReceiveListener {

    void processFeed(RssEvent rssEvent);

    void errorOccured(RssEvent rssEvent);

    Hashtable getHash();
}
