/*
 * Receives firewall RSS feed events and maps each item's GUID to its link, passing the map to
 * URLHashMap.setHandle. A null channel, item collection or iterator leaves everything untouched,
 * and any exception is printed. Feed errors are ignored.
 */
package com.adventnet.me.opmanager.server.rss.firewall;

import com.adventnet.rss.core.ChannelIF;
import com.adventnet.rss.core.FeedReceiveListener;
import com.adventnet.rss.core.ItemIF;
import com.adventnet.rss.core.RssEvent;
import com.adventnet.rss.server.URLHashMap;

import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class FirewallRetreiveFeedHandler implements FeedReceiveListener {
	public URL link = null;
	public void processFeed(RssEvent rssEvent) {
		try {
			ChannelIF channel = rssEvent.getChannel();
			if(channel == null)
				return;
			Collection itemColl = channel.getItems();
			if(itemColl != null) {
				Iterator itemIter = itemColl.iterator();
				if(itemIter != null) {
					HashMap tempHash = new HashMap();
					while(itemIter.hasNext()) {
						ItemIF item = (ItemIF) itemIter.next();
						String guid = item.getGuid();
						tempHash.put(guid,item.getLink());
						if(guid.equalsIgnoreCase("Link:GUID")) {
						}

						URLHashMap.setHandle(tempHash);
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void errorOccured(RssEvent rssEvent) {

	}
	/**
	 * Returns a new empty table on every call.
	 */
	public Hashtable getHash() {
		return new Hashtable();
	}
}
