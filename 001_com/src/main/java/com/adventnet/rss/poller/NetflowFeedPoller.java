/*
 * Turns each retrieved feed's login user name into a real null when it is empty or the text "null"
 * (case ignored), then passes the whole vector to the inherited fetchRss(Vector).
 */
package com.adventnet.rss.poller;

import com.adventnet.rss.reader.FeedLoginParams;
import com.adventnet.rss.reader.FeedObject;

import java.util.Vector;

public class NetflowFeedPoller extends FeedPoller {

    @Override
    public void fetchRss() {
        Vector vect = super.getRetrieveFeedVector();

        for (int i = 0; i < vect.size(); i++) {
            FeedObject obj = (FeedObject) vect.get(i);
            FeedLoginParams flParams = obj.getFeedLoginParams();
            if (flParams.getUserName().equalsIgnoreCase("null") || flParams.getUserName().equalsIgnoreCase("")) {
                flParams.setUserName(null);
            }
        }
        fetchRss(vect);
    }
}
