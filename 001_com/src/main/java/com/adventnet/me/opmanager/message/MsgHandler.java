package com.adventnet.me.opmanager.message;

import com.adventnet.me.opmanager.message.cache.beans.MsgContent;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Decides, for the messages of one product module, whether a message is shown and with what text;
 * closing a message for a user is the same for all modules.
 */
public abstract class MsgHandler {

    /** false hides the message; the handler may rewrite its title or text. */
    public abstract boolean modifyMsgProperty(MsgContent msgContent, Map<String, Object> requiredParams, HttpServletRequest request) throws Exception;

    /** Hides the message for the user on the page (a MsgContentUserStatus row with MSG_STATUS false). */
    public void closeMessage(Long userId, String msgPageName, Long msgId, HttpServletRequest request) {
        try {
            com.adventnet.me.opmanager.message.cache.MessageCache cache = com.adventnet.me.opmanager.message.cache.MessageCache.getInstance();
            Long pageId = cache.getPageId(msgPageName);
            if (pageId == null) {
                return;
            }
            DataObject dObj = DataAccess.constructDataObject();
            Row row = new Row("MsgContentUserStatus");
            row.set("PAGE_ID", pageId);
            row.set("MSG_CONTENT_ID", msgId);
            row.set("USER_ID", userId);
            row.set("MSG_STATUS", Boolean.FALSE);
            row.set("MSG_DISPLAY_COUNT", Integer.valueOf(0));
            dObj.addRow(row);
            DataAccess.update(dObj);
            cache.closeMessage(userId, pageId, msgId);
        } catch (Exception e) {
            OpManagerLogger.printErr(3, "MsgHandler: cannot close the message " + msgId + " for the user " + userId, e);
        }
    }
}
