package com.adventnet.me.opmanager.message.cache.beans;

import com.adventnet.me.opmanager.message.MessageProvider;

/**
 * One message of the message framework (a MsgContent row): its name, title, text, type, the
 * handler that decides on it and the action that hides it.
 */
public class MsgContent implements Cloneable {

    private Long msgContentId;
    private String msgName;
    private String msgTitle;
    private String msgContent;
    private int msgType;
    private int msgHandlerId;
    private String actionName;
    private boolean enableUserClose = false;

    public MsgContent(Long msgContentId, String msgName, String msgTitle, String msgContent, int msgType, int msgHandlerId, String actionName) {
        this.msgContentId = msgContentId;
        this.msgName = msgName;
        this.msgTitle = msgTitle;
        this.msgContent = msgContent;
        this.msgType = msgType;
        this.msgHandlerId = msgHandlerId;
        this.actionName = actionName;
    }

    public Long getMsgContentId() {
        return msgContentId;
    }

    public String getMsgName() {
        return msgName;
    }

    public String getMsgTitle() {
        return msgTitle;
    }

    public void setMsgTitle(String msgTitle) {
        this.msgTitle = msgTitle;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public int getMsgType() {
        return msgType;
    }

    public boolean isEnableUserClose() {
        return enableUserClose;
    }

    /** Whether the user may close the message. */
    public void setEnableUserClose(boolean enableUserClose) {
        this.enableUserClose = enableUserClose;
    }

    public String getActionName() {
        return actionName;
    }

    /** The class of the handler registered under this message's handler id. */
    public String getMsgHandlerClass() {
        return MessageProvider.getMessageHandlers().get(msgHandlerId);
    }

    @Override
    public MsgContent clone() {
        try {
            return (MsgContent) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
