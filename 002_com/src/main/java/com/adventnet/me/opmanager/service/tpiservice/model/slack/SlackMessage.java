package com.adventnet.me.opmanager.service.tpiservice.model.slack;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;

/**
 * A chat message to a channel (or a user's direct channel) with its attachments.
 */
public class SlackMessage implements TPIModelInterface {
    private SlackChannel channel;
    private TPIModelList<SlackMessageAttachment> attachments;

    public SlackMessage(SlackChannel channel, TPIModelList<SlackMessageAttachment> attachments) {
        this.channel = channel;
        this.attachments = attachments;
    }

    public SlackChannel getChannel() { return channel; }
    public TPIModelList<SlackMessageAttachment> getAttachments() { return attachments; }

    /** The message as the chat API takes it: channel (id) and attachments. */
    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        object.put("channel", channel == null ? null : channel.getId());
        JSONArray array = new JSONArray();
        if (attachments != null) {
            for (SlackMessageAttachment attachment : attachments) {
                array.put(attachment.toJSONObject());
            }
        }
        object.put("attachments", array);
        return object;
    }
}
