/*
 * Connects the server to Slack through one shared SlackService: it stores and audits the
 * integration settings, lists channels and users, and posts alarm messages and files. All state is
 * static, so every handler shares the service, the connection flag and the loggers. setService
 * must run before any method that dereferences service. When setService receives Slack settings,
 * it backfills the slackAppVersion and isSlackChannelsConfigured properties through
 * updateSlackFlag and populateSlackChannelsTable. isSlackConnected is cleared by sendSlackUIAlert
 * and set again by connecting, resetting and sending, and getSlackDetails reports it.
 */
package com.adventnet.me.opmanager.service.tpiservice.handler;

import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIProps;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.model.slack.SlackChannel;
import com.adventnet.me.opmanager.service.tpiservice.model.slack.SlackFile;
import com.adventnet.me.opmanager.service.tpiservice.model.slack.SlackMessage;
import com.adventnet.me.opmanager.service.tpiservice.model.slack.SlackMessageAttachment;
import com.adventnet.me.opmanager.service.tpiservice.model.slack.SlackUser;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.SlackDao;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.util.TPIAlertUtil;
import com.adventnet.me.opmanager.service.tpiservice.service.SlackService;
import com.adventnet.me.opmanager.service.tpiservice.service.TPIService;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.start.StartupUtil;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlackTPIHandler implements TPIHandlerInterface {

	/**
	 * Operation IDs are looked up by message key and appended to a string, so the audit entry
	 * always holds text.
	 */
	private static Map auditOperations = OpManagerServerUtil.auditOperations;
	private static Logger tpilogout = Logger.getLogger(SlackTPIHandler.class.getName());
	private static Logger tpilogerr = Logger.getLogger(SlackTPIHandler.class.getName());
	private static  SlackTPIHandler handle = null;
	/**
	 * Starts true, so the UI reports connected until a send fails with error code 5404 and
	 * sendSlackUIAlert clears it.
	 */
	private static boolean isSlackConnected = true;
	private static SlackService service = null;

	/**
	 * The null check is repeated inside the class lock, so two threads that both pass the first
	 * check still construct only one handler.
	 */
	public static SlackTPIHandler getInstance(){

		if(handle == null){
			synchronized (SlackTPIHandler.class) {
				handle = handle==null?new SlackTPIHandler():handle;
			}
		}
		return handle;
	}


	public SlackService getService() {
		return SlackTPIHandler.service;
	}
	
	/**
	 * Stores the service even when it is null. Flags are added only for settings whose product
	 * name is SLACK. A missing slackAppVersion is recorded as v1. A missing
	 * isSlackChannelsConfigured triggers a rebuild of the channel table, and the flag is written
	 * only if the rebuild returns true, so a failed rebuild is attempted again on the next call.
	 */
	@Override
	public void setService(TPIService service) {
		SlackTPIHandler.service = (SlackService) service;
		if (service != null) {
			
			if ((service.getTpiSettings() != null) && (service.getTpiSettings().getProductName().equals("SLACK"))) {
		
				TPIProps props = service.getTpiSettings().getTPIPropWithKey("slackAppVersion");

				if(props == null) {
					updateSlackFlag("slackAppVersion", "v1");

				}

				props = service.getTpiSettings().getTPIPropWithKey("isSlackChannelsConfigured");
				if(props == null) {
					boolean isUpdated = populateSlackChannelsTable();
					if(isUpdated)
						updateSlackFlag("isSlackChannelsConfigured", "true");
				}
			}
		}
	}

	/**
	 * Appends the pair without looking for an existing entry, so callers check for the key first.
	 * It then persists the settings and makes the object returned by the DAO the service's live
	 * settings. Any exception is only logged.
	 */
	private void updateSlackFlag(String key, String value) {
		try {
			TPISettings settings = service.getTpiSettings();
			List<TPIProps> propsList = settings.getTpiProps();
			propsList.add(new TPIProps(key, value));
			settings.setTpiProps(propsList);
			service.setTpiSettings(TPIDao.getInstance().updateTPIService(settings));
		}catch(Exception e) {
			tpilogout.log(Level.INFO,"Exception while setting isSlackChannelsConfigured flag "+e);
		}
	}

	@Override
	public void setLogger(Logger tpilogout, Logger tpilogerr) {
		SlackTPIHandler.tpilogout = tpilogout;
		SlackTPIHandler.tpilogerr = tpilogerr;

	}

	/**
	 * The flag is set before validation, so it reads true even when checkValidAuth returns false
	 * or throws.
	 */
	public  boolean connectSlackfromOpm(String authtoken) throws TPIException {
		isSlackConnected = true;
		return service.checkValidAuth(authtoken);
	}


	/**
	 * Persists new settings and keeps the object the DAO returns as the live settings. A
	 * TPIException propagates without an audit entry. Any other failure, including the host
	 * lookup, is audited as a failure and swallowed, so the caller sees no error.
	 */
	public  void addSlackDetails(TPISettings tpiSettingsObject) throws TPIException {
		Properties auditProps = new Properties();
		try{
			auditProps.put("TIME", System.currentTimeMillis()+"");
			auditProps.put("LEVEL",3);
			auditProps.put("USERNAME","System");
			// The audit client address is this server's own canonical host name.
			auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
			auditProps.put("MOID","-1");
			auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.addSlackServiceDetails")+"");
			service.setTpiSettings(TPIDao.getInstance().addTPIService(tpiSettingsObject));
			auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.tpi.slack.success"));
			AuditUtil.getInstance().auditEntry(auditProps);
		}
		catch(TPIException ex){
			throw ex;
		}
		catch(Exception e){
			auditProps.put("DESCRIPTION", "SLACK :: Add - "+NmsUtil.GetString("webclient.tpi.slack.failure"));
			AuditUtil.getInstance().auditEntry(auditProps);
			e.printStackTrace();
		}

	}

	/**
	 * Same audit fields and error handling as addSlackDetails, but saves through updateTPIService.
	 */
	public  void updateSlackDetails(TPISettings tpiSettingsObject) throws TPIException {
		Properties auditProps = new Properties();
		try{
			auditProps.put("TIME", System.currentTimeMillis()+"");
			auditProps.put("LEVEL",3);
			auditProps.put("USERNAME","System");
			auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
			auditProps.put("MOID","-1");
			auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.updateSlackServiceDetails") + "");
			service.setTpiSettings(TPIDao.getInstance().updateTPIService(tpiSettingsObject));
			auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.tpi.slack.success "));
			AuditUtil.getInstance().auditEntry(auditProps);
		}
		catch(TPIException ex){
			throw ex;
		}
		catch(Exception e){
			auditProps.put("DESCRIPTION", "SLACK :: Update - "+NmsUtil.GetString("webclient.tpi.slack.updatefailure"));
			AuditUtil.getInstance().auditEntry(auditProps);
			e.printStackTrace();
		}

	}

	/**
	 * Deletes the stored SLACK settings and then clears them in the service, after which
	 * getSlackDetails and checkForAddon report Slack as disabled. The connection flag is set back
	 * to true first, so a later setup does not start in the disconnected state.
	 */
	public  void resetSlackDetails() throws TPIException {
		Properties auditProps = new Properties();
		try{
			isSlackConnected = true;
			auditProps.put("TIME", System.currentTimeMillis()+"");
			auditProps.put("LEVEL",3);
			auditProps.put("USERNAME","System");
			auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
			auditProps.put("MOID","-1");
			auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.resetSlackDetails") + "");
			// If removal throws, the in-memory settings are left as they were because the clear
			// below is skipped.
			TPIDao.getInstance().removeTPIService("SLACK");
			service.setTpiSettings(null);
			auditProps.put("DESCRIPTION", "SLACK :: Reset - "+NmsUtil.GetString("webclient.tpi.slack.success"));
			AuditUtil.getInstance().auditEntry(auditProps);
		}
		catch(TPIException ex){
			throw ex;
		}
		catch(Exception e){
			auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.tpi.slack.resetfailure"));
			AuditUtil.getInstance().auditEntry(auditProps);
			e.printStackTrace();
		}

	}

	/**
	 * Builds the status map for the UI. With stored settings it reports the product, consent,
	 * enabled state, whether the app version is newer than v1, and the connection flag as a
	 * string. Without settings it returns defaults for an unconfigured Slack that still report
	 * connected.
	 */
	public  Map<Object,Object> getSlackDetails() throws TPIException {

		Map<Object,Object> returnMap = new HashMap<Object,Object>();
		if((service.getTpiSettings() != null) && (service.getTpiSettings().getProductName() != null) ){   
			returnMap.put("productName",service.getTpiSettings().getProductName());
			returnMap.put("consentStatus",service.getTpiSettings().getConsentStatus());
			returnMap.put("SLACK_ENABLED", true);
			returnMap.put("isSlackNewConfiguration", true);

			TPIProps prop = service.getTpiSettings().getTPIPropWithKey("slackAppVersion");
			// Example: a stored slackAppVersion of v1 or V1, or no property at all, gives
			// isSlackNewConfiguration false, while v2 leaves it true.
			if(prop == null || prop.getValue().equalsIgnoreCase("v1")) {
				returnMap.put("isSlackNewConfiguration", false);
			}
			
			if(isSlackConnected)
				returnMap.put("isConnected","true");
			else
				returnMap.put("isConnected","false");
			
		}
		else {
			returnMap.put("productName","SLACK");
			returnMap.put("consentStatus",false);
			returnMap.put("oauthToken","");
			returnMap.put("SLACK_ENABLED", false);
			returnMap.put("isConnected","true");
		}

		tpilogout.log(Level.INFO,"Getting slack details.");
		return returnMap;
	}
	
	/**
	 * Rebuilds the selected-channels table. It clears the table, fetches public channels through
	 * an initial getAllPublicChannelsList call, and keeps only channels whose ID already appears
	 * in the NP table or in a workflow. It returns true only when every step finished; any
	 * exception is logged and yields false.
	 */
	private boolean populateSlackChannelsTable() {
		boolean isUpdated = false;
		TPIModelList<SlackChannel> toRemove = new TPIModelList<SlackChannel>();
		try {
			// The table is cleared before fetching, so a failed fetch leaves it empty.
			SlackDao.getInstance().removeSelectedChannels();
			List<String> npTableChannelIDs = SlackDao.getInstance().getChannelIDsFromNPTable();
			List<String> workflowChannelIDs = SlackDao.getInstance().getChannelIDsFromWorkflow();
			TPIModelList<SlackChannel> channels = getAllPublicChannelsList("",true);
			for(TPIModelInterface channel : channels) {
				SlackChannel channelObj = (SlackChannel) channel;
				// Example: Slack returns channels A, B and C; A is in the NP table and C is in a
				// workflow, so B is dropped and A and C are stored.
				if(!npTableChannelIDs.contains(channelObj.getId()) && !workflowChannelIDs.contains(channelObj.getId())) {
					toRemove.add(channelObj);
				}
			}
			// Removal happens after the loop, so the list being iterated is not changed
			// mid-iteration.
			channels.removeAll(toRemove);
			SlackDao.getInstance().populateSlackSelectedChannels(channels);
			isUpdated = true;
		}catch(Exception ex) {
			tpilogout.log(Level.INFO,"Exception while populating slack channels table during startup. "+ex.getMessage());
			ex.printStackTrace();
		}
		return isUpdated;
	}

	/**
	 * Parses a JSON array of objects carrying name, id and channelType. A channel is marked
	 * private only when channelType is exactly private. The stored selection is then replaced, and
	 * an empty array clears it. Parsing finishes before the table is cleared, so malformed input
	 * leaves the old selection intact.
	 */
	public void saveChannelPreference(String selectedChannels) throws TPIException{
		TPIModelList<SlackChannel> channelsList = new TPIModelList<SlackChannel>();
		try {
			JSONArray array = new JSONArray(selectedChannels);
			for(int i=0; i< array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				SlackChannel channel = new SlackChannel();
				channel.setName(object.getString("name"));
				channel.setId(object.getString("id"));
				channel.setIs_private(false);
				if(object.getString("channelType").equals("private")) {
					channel.setIs_private(true);
				}
				channelsList.add(channel);

			}
				SlackDao.getInstance().removeSelectedChannels();
				SlackDao.getInstance().populateSlackSelectedChannels(channelsList);
		}catch(TPIException ex) {
			tpilogout.log(Level.INFO,"Exception - updating selected slack channels failed - saveChannelPreference "+ex.getMessage());
			throw ex;
		}catch(Exception e) {
			// Non-TPI failures, including JSON errors, are reported as update_channels_failed.
			e.printStackTrace();
			throw new TPIException((String) TPIConstants.SLACK_ERROR_CODES.get("update_channels_failed"), 
					7010);
		}
	}

	/**
	 * Only a call with isInitial true creates a result list and fetches. With isInitial false,
	 * returnList stays null, nothing is fetched and null is returned. The next-page cursor is read
	 * from static state on SlackService, so it is checked only after the fetch that sets it.
	 */
	public TPIModelList<SlackChannel> getAllPublicChannelsList(String cursor,boolean isInitial)  throws TPIException{

		TPIModelList<SlackChannel> returnList = null;
		try {
			if(isInitial) {
				returnList = new TPIModelList<SlackChannel>();
			}
			if(returnList != null) {
				TPIModelList<SlackChannel> list = service.getPublicChannelsList(cursor,Integer.parseInt("1000"));
				returnList.addAll(list);
				if((SlackService.getPublicChannelCursor() != null) && (!SlackService.getPublicChannelCursor().equals("")) ) {
					getAllPublicChannelsList(SlackService.getPublicChannelCursor(),false);
				}
			}
			return returnList;
		}catch(TPIException ex){
			tpilogout.log(Level.INFO,"Exception - Getting all public channels - getAllPublicChannelsList "+ex.getMessage());
			throw ex;
		}catch(Exception e) { 
			e.printStackTrace();
			throw new TPIException((String) TPIConstants.SLACK_ERROR_CODES.get("fetch_channels_failed"), 
					7010);
		}
	}
	
	/**
	 * Mirrors getAllPublicChannelsList but uses the private-channel fetch and cursor.
	 */
	public TPIModelList<SlackChannel> getAllPrivateChannelsList(String cursor,boolean isInitial)  throws TPIException{

		TPIModelList<SlackChannel> returnList = null;
		try {
			if(isInitial) {
				returnList = new TPIModelList<SlackChannel>();
			}
			if(returnList != null) {
				TPIModelList<SlackChannel> list = service.getPrivateChannelsList(cursor,Integer.parseInt("1000"));
				returnList.addAll(list);
				if((SlackService.getPrivateChannelCursor() != null) && (!SlackService.getPrivateChannelCursor().equals("")) ) {
					getAllPrivateChannelsList(SlackService.getPrivateChannelCursor(),false);
				}
			}
			return returnList;
		}catch(TPIException ex){
			tpilogout.log(Level.INFO,"Exception - Getting all private channels - getAllPrivateChannelsList "+ex.getMessage());
			throw ex;
		}catch(Exception e) { 
			e.printStackTrace();
			throw new TPIException((String) TPIConstants.SLACK_ERROR_CODES.get("fetch_channels_failed"), 
					7010);
		}
	}
	
	/**
	 * Returns the service's result and logs only when it is true. A TPIException is logged and
	 * rethrown; any other exception becomes a TPIException carrying the revoke_failed message.
	 */
	public boolean revokeToken() throws TPIException{
		try {
		boolean isRevoked = service.revokeToken();
		if(isRevoked) {
			tpilogout.log(Level.INFO,"V1 auth token has been revoked successfully");
		}
		return isRevoked;
		
		}catch(TPIException e) {
			tpilogout.log(Level.INFO,"Exception while revoking v1 auth token "+e.getMessage());
			throw e;
		}catch(Exception ex) {
			ex.printStackTrace();
			throw new TPIException((String) TPIConstants.SLACK_ERROR_CODES.get("revoke_failed"), 
					7010);
		}
	}
	
	/**
	 * Returns an object with a single url entry holding a fixed Slack authorization link with the
	 * requested scopes. If the put throws, the exception is printed and an empty object is
	 * returned.
	 */
	public JSONObject getV2InstallationURL() throws TPIException {
		
		JSONObject object = new JSONObject();
		try {
			object.put("url", "https://slack.com/oauth/v2/authorize?client_id=<SLACK_CLIENT_ID>&scope=channels:read,chat:write,chat:write.public,files:write,groups:read,im:write,users:read&state=<TEAM_ID>");
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Reads the stored selection rather than live Slack data. Each non-null channel becomes an
	 * object with id, isPrivate and a display name. A private channel's name is followed by two
	 * spaces and the localized private label in parentheses. Only errors inside the loop become a
	 * TPIException; a failure while reading from the DAO propagates as thrown.
	 */
	public  JSONArray getAllChannelsList() throws TPIException{

		JSONArray responseArray = new JSONArray();
			TPIModelList<SlackChannel> channelsList = SlackDao.getInstance().getAllSelectedSlackChannels();
			try {
				for(TPIModelInterface channel : channelsList){
					SlackChannel channelObj = (SlackChannel) channel;
					if(channelObj != null){
						JSONObject innerObject = new JSONObject();
						innerObject.put("id", channelObj.getId());
						innerObject.put("isPrivate", channelObj.getIs_private());
						if(channelObj.getIs_private()) {
							innerObject.put("channel", channelObj.getName()+"  ("+NmsUtil.GetString("webclient.common.private")+")");
						}else {
							innerObject.put("channel", channelObj.getName());
						}
						
						responseArray.put(innerObject);
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
				throw new TPIException((String) TPIConstants.SLACK_ERROR_CODES.get("fetch_channels_failed"), 
						7010);
			}
			return responseArray;		
	}
	
	/**
	 * Keeps only real people. Bots, deleted accounts, and users whose real name is exactly
	 * Slackbot or slackbot are skipped. Each kept user becomes its id, real name and the profile's
	 * image_72 value. Only a JSONException is converted to fetch_users_failed; other exceptions
	 * propagate.
	 */
	public JSONArray getUsersList() throws TPIException{
		
		JSONArray responseArray = new JSONArray();
		TPIModelList<SlackUser> usersList = getAllUsersList("", true);
		try {
		for(TPIModelInterface user : usersList){
			SlackUser userObj = (SlackUser) user;
			if(!userObj.getIs_bot() && !userObj.getDeleted() && !userObj.getReal_name().equals("Slackbot") && !userObj.getReal_name().equals("slackbot")){
				JSONObject innerObject = new JSONObject();
				innerObject.put("id", userObj.getId());
				innerObject.put("name", userObj.getReal_name());
				innerObject.put("image", userObj.getProfile().getImage_72());
				responseArray.put(innerObject);
			}
		}
		}catch(JSONException e){
			e.printStackTrace();
			throw new TPIException((String) TPIConstants.SLACK_ERROR_CODES.get("fetch_users_failed"), 
					7010);
		}
		return responseArray;
	}
	
	/**
	 * Same paging pattern as getAllPublicChannelsList, but it uses the user-list cursor. A
	 * TPIException is logged and rethrown; anything else becomes fetch_users_failed.
	 */
	public TPIModelList<SlackUser> getAllUsersList(String cursor, boolean isFirst) throws TPIException {
		TPIModelList<SlackUser> userList = null;
		try {
			if(isFirst) {
				userList = new TPIModelList<SlackUser>();
			}
			if(userList != null) {
				TPIModelList<SlackUser> list = service.getUsersList(cursor,Integer.parseInt("1000"));
				userList.addAll(list);
				if((SlackService.getUserListCursor() != null) && (!SlackService.getUserListCursor().equals("")) ) {
					getAllUsersList(SlackService.getUserListCursor(),false);
				}
			}
			return userList;
		}
		catch(TPIException ex) {
			tpilogout.log(Level.INFO,"Exception while getting users list - getAllUsersList "+ex.getMessage());
			throw ex;
		}
		catch(Exception e) { 
			e.printStackTrace();
			throw new TPIException((String) TPIConstants.SLACK_ERROR_CODES.get("fetch_users_failed"), 
					7010);
		}
	}

	/**
	 * Posts one alarm as a single attachment. Type channel uses the given ID directly, type user
	 * first opens a direct-message channel, and any other type leaves the channel null. When the
	 * host name resolves, the attachment links to the alarm; otherwise it is sent without a link.
	 */
	public String sendSlackMessage(String subject, String message, String entity, String channel, String color, String type) throws TPIException {

		String domainNameorIP = getHostNameorIP();
		String baselink = null;
		SlackChannel slackChannel = null;

		String response = "";
		if(type.equalsIgnoreCase("channel")){
			slackChannel = new SlackChannel();
			slackChannel.setId(channel);
		}else if(type.equalsIgnoreCase("user")){
			SlackUser user = new SlackUser();
			user.setId(channel);
			slackChannel = service.openMessageChannel(user);
		}

		if(domainNameorIP != null){
			String port = StartupUtil.getServerPort(PureUtils.rootDir);
			String protocol = NmsUtil.getProtocolName();
			// The link is the web client's alarm details route with entity appended, built from
			// this server's protocol, resolved host and configured port.
			baselink = protocol + "://"+domainNameorIP+":"+port+"/apiclient" +"/ember/index.jsp#" +"/Alarms/Alarm/Details/"+entity;
		}

		TPIModelList<SlackMessageAttachment> slackMessageAttachments = new TPIModelList<SlackMessageAttachment>();
		SlackMessageAttachment messageAttachment = null;
		if(baselink != null){
			messageAttachment = new SlackMessageAttachment(color,subject,baselink,message);
		} else{
			messageAttachment = new SlackMessageAttachment(color,subject,message);
		}
		
		slackMessageAttachments.add(messageAttachment);

		SlackMessage slackMessage = new SlackMessage(slackChannel,slackMessageAttachments);

		try {
			response = service.sendMessage(slackMessage);
			// The flag is set only after a send that did not throw.
			isSlackConnected = true;
		}catch(TPIException ex) {
			// Here a TPIException is not rethrown; a UI alert is raised instead, and the empty
			// response string is returned.
			if(ex.getErrorCode().intValue() == 5404) {//Connection error
				sendSlackUIAlert();
			}else {
				throw ex;
			}

		}
		return response;
	}

	/**
	 * Marks Slack disconnected, which getSlackDetails then reports, and pushes the connection_err
	 * message to the UI as an alert.
	 */
	public void sendSlackUIAlert() {
		isSlackConnected = false;
		new TPIAlertUtil((String) TPIConstants.SLACK_ERROR_CODES.get("connection_err"),"sendTPIAlert",false).sendAlertToUI();
	}

	public SlackChannel openMessageChannel(SlackUser user) throws TPIException {
		return service.openMessageChannel(user);
	}

	/**
	 * Unlike the alarm overload, this sets the connected flag before sending and lets every
	 * TPIException propagate, including connection errors.
	 */
	public  String sendSlackMessage(SlackMessage slackMessage) throws TPIException {
		isSlackConnected = true;
		return service.sendMessage(slackMessage);
	}

	public  String sendFile(SlackFile file) throws TPIException{
		return service.sendFile(file);
	}

	/**
	 * Returns the canonical name of the resolved local host, and falls back to the address only if
	 * that name is null. Any lookup failure returns null, which makes sendSlackMessage send
	 * without a link.
	 */
	private String getHostNameorIP(){
		try{
			InetAddress addr = InetAddress.getByName(InetAddress.getLocalHost().getHostName()); 
			String hostnameCanonical = addr.getCanonicalHostName();
			if(hostnameCanonical != null){
				return hostnameCanonical;
			}else{
				return InetAddress.getLocalHost().getHostAddress();
			}
		}catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
	}


	/**
	 * A shorter form of getSlackDetails: it returns SLACK_ENABLED, plus isSlackNewConfiguration
	 * when settings with a product name exist, decided by the same v1 test.
	 */
	public Map<Object, Object> checkForAddon() {
		Map<Object, Object> returnMap = new HashMap<Object, Object>();
		returnMap.put("SLACK_ENABLED", false);

		TPISettings settings = service.getTpiSettings();
		if((settings != null) && (settings.getProductName() != null) ){	
			returnMap.put("SLACK_ENABLED", true);
			returnMap.put("isSlackNewConfiguration", true);

			TPIProps prop = service.getTpiSettings().getTPIPropWithKey("slackAppVersion");
			if(prop == null || prop.getValue().equalsIgnoreCase("v1")) {
				returnMap.put("isSlackNewConfiguration", false);
			}
		}
		return returnMap;
	}


	/**
	 * Delegates directly to the service and changes no state in this handler.
	 */
	public String getAuthTokenFromSlack(String authCode) throws TPIException {

		return service.getAuthTokenFromSlack(authCode);
	}
}
