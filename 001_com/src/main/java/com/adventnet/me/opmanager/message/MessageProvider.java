package com.adventnet.me.opmanager.message;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.message.cache.MessageCache;
import com.adventnet.me.opmanager.message.cache.beans.MsgContent;
import com.adventnet.me.opmanager.message.handler.FWAMsgHandler;
import com.adventnet.me.opmanager.message.handler.NCMMsgHandler;
import com.adventnet.me.opmanager.message.handler.NFAMsgHandler;
import com.adventnet.me.opmanager.message.handler.OPMMsgHandler;
import com.adventnet.me.opmanager.message.handler.OPMPlusMsgHandler;
import com.adventnet.me.opmanager.message.handler.OPUMsgHandler;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Provides the functionalities for message management. <br>
 * Acts as the only interface for the users of message API.
 * 
 *
 */
public class MessageProvider {
	
	protected static MessageProvider instance = null;
	private static final MessageCache MESSAGE_CACHE=com.adventnet.me.opmanager.message.cache.MessageCache.getInstance();
	/**
	 * A map containing the list of all the defined Message Handler Classes
	 * defined as key value pairs in the form
	 * {Message Handler Class Id=Message Handler Class}
	 */
	private static Map<Integer, String> messageHandlers;
	/**
	 * The message count that is generally displayed on first performing an action
	 * that displays messages or new messages
	 */
	public static final int DEFAULT_DISPLAY_COUNT = 10;
	/**
	 * Lazily builds the id-to-handler-class map; ids 1 to 6 are registered, and the map is
	 * read-only once built.
	 */
	public static Map<Integer, String> getMessageHandlers(){
	    // Not synchronized, so two first callers may each build the map; both build identical
	    // contents.
	    if(messageHandlers==null) {
	    	Map<Integer, String> msgHandlers = new HashMap<>();
	        msgHandlers.put(1, OPMMsgHandler.class.getCanonicalName());
	        msgHandlers.put(2, NFAMsgHandler.class.getCanonicalName());
	        msgHandlers.put(4, NCMMsgHandler.class.getCanonicalName());
	        msgHandlers.put(3, FWAMsgHandler.class.getCanonicalName());
	        msgHandlers.put(5, OPUMsgHandler.class.getCanonicalName());
	        msgHandlers.put(6, OPMPlusMsgHandler.class.getCanonicalName());
	        
	        messageHandlers = Collections.unmodifiableMap(msgHandlers);
	    }
    	return messageHandlers;
    }
	/**
	 * Default private constructor. Not allowed to be invoked by multiple threads
	 */
	private MessageProvider() {

	}

	/**
	 * Gets the static instance of the MessageProvider
	 * 
	 * @return A MessageProvider instance for use by clients
	 */
	public static synchronized MessageProvider getInstance() {
		// getInstance is synchronized, so only one instance is ever created.
		if (instance == null) {
			instance = new MessageProvider();
		}
		return instance;
	}

	/**
	 * Performs the required tasks for hiding message for the provided action.
	 * This should generally be called when an action is first performed
	 * 
	 * @param actionName
	 *            The action for which messages has to be hidden. Which will be used to external key in the message content tables
	 * 
	 * @return <code>true</code> if the messages were hidden or no database update was needed
	 */
	public boolean hideMessageForAction(String actionName) {
	    return hideMessageForAction(null, actionName);
	}
	 
	/**
     * Performs the required tasks for hiding message for the provided action.
     * This should generally be called when an action is first performed
     * 
     * @param userId
     *            The user for which message has to be hidden. If null, the messages are hidden for all users
     * @param actionName
     *            The action for which messages has to be hidden. Which will be used to external key in the message content tables
     * 
     * @return <code>true</code> if the messages were hidden or no database update was needed
     */
	public boolean hideMessageForAction(Long userId, String actionName) {
		OpManagerLogger.printLog(3, "The messages related to action : " + actionName
				+ " will be closed");
		boolean returnStatus = false;
		boolean dbUpdateNeeded = true;
		// The cache is updated first under its lock; a false result means the state already
		// matches and the database is left alone.
		synchronized (MESSAGE_CACHE) {
		    dbUpdateNeeded = MESSAGE_CACHE.hideMessage(userId, actionName);
		}
		if (!dbUpdateNeeded) {
			return true;
		}
		List<Long> closeList = null;
		try {
			closeList = MESSAGE_CACHE.getMessageIdsForAction(actionName);
			// With no message ids for the action, nothing is written but the call still reports
			// success.
			if (!closeList.isEmpty()) {
				Object[] closeArray = closeList.toArray();
				// A null user hides globally: MSG_STATUS is cleared on the content rows and every
				// per-user status row is removed.
				if(userId == null) {
					Criteria criteria = new Criteria(Column.getColumn("MsgContent", "MSG_CONTENT_ID"), closeArray,
							8);
					UpdateQuery upQuery = new UpdateQueryImpl("MsgContent");
					upQuery.setUpdateColumn("MSG_STATUS", false);
					upQuery.setCriteria(criteria);
					DataAccess.update(upQuery);
			
					criteria = new Criteria(Column.getColumn("MsgContentUserStatus", "MSG_CONTENT_ID"), closeArray,
							8);
					// Per-user rows are deleted so no user keeps an individual visible state once
					// the message is hidden for all.
					DataAccess.delete(criteria);
				}
				else {
					// For one user, old status rows are replaced by a hidden row per message and
					// per page of the action.
					Criteria criteria = new Criteria(Column.getColumn("MsgContentUserStatus", "MSG_CONTENT_ID"), closeArray,
							8);
					criteria = criteria.and(Column.getColumn("MsgContentUserStatus", "USER_ID"), userId, 0);
					DataAccess.delete(criteria);
					
					DataObject dObj = DataAccess.constructDataObject();
					 Set<Long> msgPageIdsForAction = MESSAGE_CACHE.getMsgPageIds(actionName);
					 for(Long msgId : closeList) {
					     for(Long pageId : msgPageIdsForAction) {
					         Row hideRow = new Row("MsgContentUserStatus");
					         hideRow.set("PAGE_ID", pageId);
					         hideRow.set("MSG_CONTENT_ID", msgId);
					         hideRow.set("USER_ID", userId);
					         hideRow.set("MSG_STATUS", Boolean.FALSE);
					         hideRow.set("MSG_DISPLAY_COUNT", Integer.valueOf(0));
							 
					         dObj.addRow(hideRow);
					     }
					     // The update runs once per message over the same growing DataObject, so
					     // earlier rows are submitted again on each pass.
					     DataAccess.update(dObj);
					 }
				}
			}
			returnStatus = true;
		} catch (Exception e) {
			OpManagerLogger.printLog(3, "While hiding message..." + e);
			e.printStackTrace();
			returnStatus = false;
		}
		return returnStatus;
	}
	/**
	 * Performs the required tasks for unhiding messages for the provided
	 * action. This might need to be called when any of the required events have
	 * occured
	 * 
	 * @param actionName
	 *            The action for which messages has to be unhidden. Which will be used to external key in the message content tables
	 * 
	 * @return <code>true</code> if it succeeded or already is unhidden
	 */
	public boolean unhideMessageForAction(String actionName) {
	    return unhideMessageForAction(null, actionName);
	}
	
	/**
     * Performs the required tasks for unhiding messages for the provided
     * action. This might need to be called when any of the required events have
     * occured
     * 
     * @param userId
     *            The user for which message has to be unhidden. If null, the messages are unhidden for all users
     * @param actionName
     *            The action for which messages has to be unhidden. Which will be used to external key in the message content tables
     * 
     * @return <code>true</code> if it succeeded or already is unhidden
     */
	public boolean unhideMessageForAction(Long userId, String actionName) {
		OpManagerLogger.printLog(3, "The messages related to action : " + actionName
				+ " will be opened");
		boolean returnStatus = false;
		boolean dbUpdateNeeded = true;
		synchronized (MESSAGE_CACHE) {
		    dbUpdateNeeded = MESSAGE_CACHE.unhideMessage(userId, actionName);
		}
		if (!dbUpdateNeeded) {
			return true;
		}
		List globalCloseList = null;
		try {
			globalCloseList = MESSAGE_CACHE.getMessageIdsForAction(actionName);
			if (!globalCloseList.isEmpty()) {
				Object[] closeArray = globalCloseList.toArray();
				// Only a global unhide sets MSG_STATUS back to true on the content rows.
				if(userId == null) {
					Criteria criteria = new Criteria(Column.getColumn("MsgContent", "MSG_CONTENT_ID"), closeArray,
							8);
					UpdateQuery upQuery = new UpdateQueryImpl("MsgContent");
					upQuery.setUpdateColumn("MSG_STATUS", true);
					upQuery.setCriteria(criteria);
					DataAccess.update(upQuery);
				}
				// Removing the per-user status rows lets each user fall back to the message's
				// global state; a user id limits this to that user.
				Criteria criteria = new Criteria(Column.getColumn("MsgContentUserStatus", "MSG_CONTENT_ID"), closeArray,
						8);
				if(userId != null) {
					criteria = criteria.and(new Criteria(Column.getColumn("MsgContentUserStatus", "USER_ID"), userId, 0));
				}
				DataAccess.delete(criteria);
			}
			returnStatus = true;
		} catch (Exception e) {
			OpManagerLogger.printLog(3, "Exception while unhiding messages for action : " + actionName);
			e.printStackTrace();
			returnStatus = false;
		}
		return returnStatus;
	}

	/**
	 * Returns the messages of all the given pages for the current user.
	 * 
	 * @param request
	 *            The current request
	 * @param msgPageViewNames
	 *            The list of pages
	 * @return the messages data, or <code>null</code> if fetching failed
	 */
	public Map getMessagesForPages(HttpServletRequest request, String... msgPageViewNames) {
		Long userID = null;
		Map messagesData = null;
		try{
			// Messages are read for the user from APIUtil, not from the request; any failure is
			// logged and null is returned.
			userID = APIUtil.getInstance().getUserId();
			messagesData = MESSAGE_CACHE.getMessages(userID, request, msgPageViewNames);
		}catch (Exception e) {
			OpManagerLogger.printLog(3, "Exception in getting msgs."+e);
			e.printStackTrace();
		}
		return messagesData;
	}

	/**
	 * Closes a message for a user
	 * 
	 * @param userId
	 *            The user for whom the message has to be closed
	 * @param msgId
	 *            The message id that has to be closed
	 * @param msgPageName
	 *            The page for which the message is to be closed
	 */
	public void closeMsgForUser(Long userId, Long msgId, String msgPageName, HttpServletRequest request) {
		OpManagerLogger.printLog(3, "closeMsgForUser : msg with id : "+msgId+" , user id : "+userId+" , msgPageName : "+msgPageName);
		MsgContent message = MESSAGE_CACHE.getMsgContent(msgId);
		// An id not in the cache is ignored silently.
		if(message == null) {
			return;
		}
		MsgHandler messageHandler = MESSAGE_CACHE.getMessageHandlerInstance(message.getMsgHandlerClass());
		messageHandler.closeMessage(userId, msgPageName, msgId, request);
		// Type 3 messages are also closed on the WHATS_NEW page, so they do not reappear there
		// after being closed elsewhere.
		if(message.getMsgType() == 3) {
			messageHandler.closeMessage(userId, "WHATS_NEW", msgId, request);
		}
	}

	/**
	 * Method getStatusForAction.
	 * @param accessKey String
	 * @return boolean
	 */
	public boolean getStatusForAction(final String accessKey) {
		return MESSAGE_CACHE.getStatusForAction(accessKey);
	}
}
