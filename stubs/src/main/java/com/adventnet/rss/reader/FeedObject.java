// Stand-in for the RSS feed framework's feed to poll (sibling product library): a login with its feed addresses.
package com.adventnet.rss.reader;

public class FeedObject {

    private FeedLoginParams feedLoginParams;

    public FeedLoginParams getFeedLoginParams() {
        return feedLoginParams;
    }

    public void setFeedLoginParams(FeedLoginParams feedLoginParams) {
        this.feedLoginParams = feedLoginParams;
    }
}
