// Stand-in for the RSS feed framework's feed event (sibling product library): the fetched channel, or the error.
package com.adventnet.rss.core;

import java.util.EventObject;

public class RssEvent extends EventObject {

    private ChannelIF channel;
    private Exception error;

    public RssEvent(Object source, ChannelIF channel, Exception error) {
        super(source);
        this.channel = channel;
        this.error = error;
    }

    public ChannelIF getChannel() {
        return channel;
    }

    public Exception getError() {
        return error;
    }
}
