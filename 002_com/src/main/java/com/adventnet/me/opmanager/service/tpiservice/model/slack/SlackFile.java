package com.adventnet.me.opmanager.service.tpiservice.model.slack;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

/**
 * A file to be shared in chat channels: the channels (comma separated), its name, title and
 * content.
 */
public class SlackFile implements TPIModelInterface {
    private String channels;
    private String filename;
    private String title;
    private String content;

    public String getChannels() { return channels; }
    public String getFilename() { return filename; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
}
