/*
 * Listens for feed events and builds a fresh map from each item's guid to its link text for every
 * received channel. It then publishes that map through URLHashMap.setHandle, which replaces the
 * previous map as a whole. A null channel or a null item collection returns early and leaves the
 * published map unchanged.
 */
package com.adventnet.rss.server;

import com.adventnet.rss.core.ChannelIF;
import com.adventnet.rss.core.FeedReceiveListener;
import com.adventnet.rss.core.ItemIF;
import com.adventnet.rss.core.RssEvent;

import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class RetreiveFeedHandler implements FeedReceiveListener {

    public void processFeed(RssEvent rssEvent) {
        try {
            ChannelIF channel = rssEvent.getChannel();
            if (channel == null)
                return;
            Collection itemColl = channel.getItems();
            Iterator itemIter = null;
            if (itemColl != null) {
                itemIter = itemColl.iterator();
            } else
                return;
            if (itemIter != null) {
                HashMap tempHash = new HashMap();
                while (itemIter.hasNext()) {
                    ItemIF item = (ItemIF) itemIter.next();
                    String guid = item.getGuid();
                    String link = item.getLink().toString();
                    // Items that share a guid overwrite each other, so the last one in iteration
                    // order keeps its link.
                    tempHash.put(guid, link);
                }
                URLHashMap.setHandle(tempHash);
            } else {
                return;
            }
        } catch (Exception ex) {
            // Any exception is printed and swallowed; when it happens inside the loop, the partly
            // built map is not published.
            ex.printStackTrace();
        }
    }

    public void errorOccured(RssEvent rssEvent) {
    }

    public Hashtable getHash() {
        return new Hashtable();
    }
}
