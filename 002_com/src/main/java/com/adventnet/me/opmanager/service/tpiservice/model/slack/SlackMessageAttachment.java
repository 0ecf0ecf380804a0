package com.adventnet.me.opmanager.service.tpiservice.model.slack;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

/**
 * An attachment of a chat message: its colour, title, the link of the title (the alarm's page)
 * and text.
 */
public class SlackMessageAttachment implements TPIModelInterface {
    private String color;
    private String title;
    private String title_link;
    private String text;

    public SlackMessageAttachment(String color, String title, String text) {
        this(color, title, null, text);
    }

    public SlackMessageAttachment(String color, String title, String title_link, String text) {
        this.color = color;
        this.title = title;
        this.title_link = title_link;
        this.text = text;
    }

    public String getColor() { return color; }
    public String getTitle() { return title; }
    public String getTitle_link() { return title_link; }
    public String getText() { return text; }
}
