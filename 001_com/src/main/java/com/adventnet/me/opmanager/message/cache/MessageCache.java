/*
 * Holds the messages, their pages, and which messages are hidden or closed in memory, and answers
 * which messages each page shows a user. The constructor loads everything once through load.
 * hideMessage, unhideMessage and closeMessage then change only the maps. getMessages filters the
 * messages against all of them and asks each message's MsgHandler last. All state lives in plain
 * maps on one shared instance created by the synchronized getInstance.
 */
package com.adventnet.me.opmanager.message.cache;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.message.MsgHandler;
import com.adventnet.me.opmanager.message.cache.beans.MsgContent;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * The messages (MsgContent), the pages they show on (MsgPage, MsgContentToPage) and who has them
 * hidden (MSG_STATUS of MsgContent for everyone, MsgContentUserStatus per user), read once from the
 * database and kept in step with the hide/unhide calls of MessageProvider, which writes the rows.
 */
public class MessageCache {

    private static MessageCache instance = null;

    /**
     * Message id to message, in the order the database returned them, which is also the order
     * getMessages lists them in.
     */
    private final Map<Long, MsgContent> messages = new LinkedHashMap<>();
    /**
     * Action name to the ids of its messages; messages with no action name are left out and cannot
     * be hidden by action.
     */
    private final Map<String, List<Long>> actionToMsgIds = new HashMap<>();
    private final Map<String, Long> pageIds = new HashMap<>();
    /**
     * Message id to the ids of the pages it shows on; a message with no entry shows on no page.
     */
    private final Map<Long, Set<Long>> msgToPages = new HashMap<>();
    // actions whose messages are hidden for everyone, and per user
    private final Set<String> hiddenActions = new HashSet<>();
    /**
     * Filled only by hideMessage; load reads no per-user hidden actions.
     */
    private final Map<Long, Set<String>> userHiddenActions = new HashMap<>();
    // messages a user has closed on a page: user -> "pageId:msgId"
    private final Map<Long, Set<String>> userClosed = new HashMap<>();
    /**
     * One handler instance per class name, reused for every message and request.
     */
    private final Map<String, MsgHandler> handlers = new HashMap<>();

    private MessageCache() {
        load();
    }

    public static synchronized MessageCache getInstance() {
        if (instance == null) {
            instance = new MessageCache();
        }
        return instance;
    }

    private void load() {
        Connection con = null;
        try {
            con = ConnectionPool.getInstance().getConnection();
            try (Statement st = con.createStatement()) {
                // Hiding works per action: one message stored with MSG_STATUS false hides every
                // message that shares its action name.
                ResultSet rs = st.executeQuery("select MSG_CONTENT_ID, MSG_NAME, MSG_TITLE, MSG_CONTENT, MSG_TYPE, MSG_HANDLER_ID, ACTION_NAME, MSG_STATUS from MsgContent");
                while (rs.next()) {
                    MsgContent msg = new MsgContent(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getInt(5), rs.getInt(6), rs.getString(7));
                    messages.put(msg.getMsgContentId(), msg);
                    if (msg.getActionName() != null) {
                        actionToMsgIds.computeIfAbsent(msg.getActionName(), k -> new ArrayList<>()).add(msg.getMsgContentId());
                        if (!rs.getBoolean(8)) {
                            hiddenActions.add(msg.getActionName());
                        }
                    }
                }
                // Running the next query on the same statement closes the previous result set, and
                // the statement itself is closed when the try block ends.
                rs = st.executeQuery("select PAGE_ID, PAGE_NAME from MsgPage");
                while (rs.next()) {
                    pageIds.put(rs.getString(2), rs.getLong(1));
                }
                rs = st.executeQuery("select MSG_CONTENT_ID, PAGE_ID from MsgContentToPage");
                while (rs.next()) {
                    msgToPages.computeIfAbsent(rs.getLong(1), k -> new HashSet<>()).add(rs.getLong(2));
                }
                rs = st.executeQuery("select USER_ID, PAGE_ID, MSG_CONTENT_ID from MsgContentUserStatus where MSG_STATUS = false");
                while (rs.next()) {
                    userClosed.computeIfAbsent(rs.getLong(1), k -> new HashSet<>()).add(rs.getLong(2) + ":" + rs.getLong(3));
                }
            }
        } catch (Exception e) {
            // A failure here is only logged; the instance stays in place with its maps filled as
            // far as the reading got.
            OpManagerLogger.printErr(3, "MessageCache: cannot read the messages", e);
        }
    }

    /** Marks the action's messages hidden (for everyone when userId is null); false when they were hidden already. */
    public boolean hideMessage(Long userId, String actionName) {
        if (userId == null) {
            // Set.add gives false when the action was already in the set, and that becomes the
            // already-hidden result.
            return hiddenActions.add(actionName);
        }
        return userHiddenActions.computeIfAbsent(userId, k -> new HashSet<>()).add(actionName);
    }

    /** Marks the action's messages shown again; false when they were not hidden. */
    public boolean unhideMessage(Long userId, String actionName) {
        if (userId == null) {
            // Unhiding for everyone also clears every user's own hide of the action. Example: "A"
            // hidden only for user 5 gives false here and true for user 5's set, so the result is
            // true.
            boolean changed = hiddenActions.remove(actionName);
            for (Set<String> hidden : userHiddenActions.values()) {
                changed |= hidden.remove(actionName);
            }
            return changed;
        }
        Set<String> hidden = userHiddenActions.get(userId);
        return hidden != null && hidden.remove(actionName);
    }

    /** true while the action's messages are shown to everyone. */
    public boolean getStatusForAction(String actionName) {
        // Reads only the hide for everyone; a user's own hide does not change this answer.
        return !hiddenActions.contains(actionName);
    }

    public List<Long> getMessageIdsForAction(String actionName) {
        List<Long> ids = actionToMsgIds.get(actionName);
        // A new list, so callers may change it without touching the cache; an unknown action gives
        // an empty list.
        return ids == null ? new ArrayList<Long>() : new ArrayList<Long>(ids);
    }

    /** The pages the action's messages show on. */
    public Set<Long> getMsgPageIds(String actionName) {
        Set<Long> pages = new HashSet<>();
        for (Long msgId : getMessageIdsForAction(actionName)) {
            Set<Long> p = msgToPages.get(msgId);
            if (p != null) {
                pages.addAll(p);
            }
        }
        return pages;
    }

    public Long getPageId(String pageName) {
        return pageIds.get(pageName);
    }

    public MsgContent getMsgContent(Long msgId) {
        return messages.get(msgId);
    }

    /**
     * When loading or creating the class fails, null is returned and nothing is stored, so the
     * next call tries again; getMessages then shows the message without a handler check.
     */
    public synchronized MsgHandler getMessageHandlerInstance(String className) {
        MsgHandler handler = handlers.get(className);
        if (handler == null) {
            try {
                handler = (MsgHandler) Class.forName(className).getDeclaredConstructor().newInstance();
                handlers.put(className, handler);
            } catch (Exception e) {
                OpManagerLogger.printErr(3, "MessageCache: cannot load the message handler " + className, e);
            }
        }
        return handler;
    }

    /** Closes the message for the user on the page (kept with the user's hidden messages). */
    public void closeMessage(Long userId, Long pageId, Long msgId) {
        // The key "pageId:msgId" (page 3 and message 12 give "3:12") must match the form load
        // builds and getMessages tests.
        userClosed.computeIfAbsent(userId, k -> new HashSet<>()).add(pageId + ":" + msgId);
    }

    /**
     * The messages each page shows the user: page name -> list of {id, name, title, content, type},
     * leaving out the hidden and closed ones and those their handler hides.
     */
    public Map getMessages(Long userId, HttpServletRequest request, String... msgPageViewNames) throws Exception {
        Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
        // The defaults are throwaway empty sets that are not stored, so a user with nothing hidden
        // or closed changes no map.
        Set<String> userHidden = userHiddenActions.getOrDefault(userId, new HashSet<String>());
        Set<String> closed = userClosed.getOrDefault(userId, new HashSet<String>());
        // Each requested page name gets an entry in argument order; an unknown name gets an empty
        // list.
        for (String pageName : msgPageViewNames) {
            List<Map<String, Object>> list = new ArrayList<>();
            Long pageId = pageIds.get(pageName);
            if (pageId != null) {
                for (MsgContent msg : messages.values()) {
                    Set<Long> pages = msgToPages.get(msg.getMsgContentId());
                    String action = msg.getActionName();
                    if (pages == null || !pages.contains(pageId) || (action != null && (hiddenActions.contains(action) || userHidden.contains(action)))
                            || closed.contains(pageId + ":" + msg.getMsgContentId())) {
                        continue;
                    }
                    // The handler receives the clone rather than the cached MsgContent object, and
                    // the answer below is built from the clone.
                    MsgContent shown = msg.clone();
                    MsgHandler handler = shown.getMsgHandlerClass() == null ? null : getMessageHandlerInstance(shown.getMsgHandlerClass());
                    if (handler != null && !handler.modifyMsgProperty(shown, new HashMap<String, Object>(), request)) {
                        continue;
                    }
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", shown.getMsgContentId());
                    m.put("name", shown.getMsgName());
                    m.put("title", shown.getMsgTitle());
                    m.put("content", shown.getMsgContent());
                    m.put("type", shown.getMsgType());
                    m.put("enableUserClose", shown.isEnableUserClose());
                    list.add(m);
                }
            }
            result.put(pageName, list);
        }
        return result;
    }
}
