// Stand-in for the RSS feed framework's feed address (sibling product library): one FEED_URL row.
package com.adventnet.rss.reader;

public class FeedURL {

    private long feedLoginID;
    private String feedUrl;
    private String feedName;

    public long getFeedLoginID() {
        return feedLoginID;
    }

    public void setFeedLoginID(long feedLoginID) {
        this.feedLoginID = feedLoginID;
    }

    public String getFeedUrl() {
        return feedUrl;
    }

    public void setFeedUrl(String feedUrl) {
        this.feedUrl = feedUrl;
    }

    public String getFeedName() {
        return feedName;
    }

    public void setFeedName(String feedName) {
        this.feedName = feedName;
    }
}
