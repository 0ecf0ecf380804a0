/*
 * Fetches login-page ad records as JSON, keeps the local ad table in step with them, and marks
 * which ads are ready to show. getLoginAdNotificationsFromCreator drives the flow:
 * readInputFromCreator gets the JSON, and getRequiredPropertiesFromCreator turns each record into
 * a Properties keyed by its ID. Each ad is downloaded and inserted or updated only when its remote
 * modified time is newer than the stored one, and checkIfCriteriaMatches sets its ready-to-show
 * flag. A separate demo path builds a similar map and passes it to the DB helper. All methods
 * share the singleton and the util and dbUtil helpers cached when it is built.
 */
package com.adventnet.me.opmanager.server.loginad;

import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.OnLineDemoXMLParser;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginAdNotifier 
{
	/**
	 * Created lazily by getInstance, which is synchronized so concurrent first calls cannot build
	 * two instances.
	 */
	private static LoginAdNotifier notifier = null;
	LoginAdNotificationUtil util = null;
	LoginAdNotificationDBUtil dbUtil = null;

	/**
	 * The helpers are fetched once here, and every method below relies on them being set.
	 */
	private LoginAdNotifier()
	{
		util = LoginAdNotificationUtil.getInstance();
		dbUtil =  LoginAdNotificationDBUtil.getInstance();

	}


	public static synchronized LoginAdNotifier getInstance()
	{
		if( notifier == null)
		{
			notifier = new LoginAdNotifier();
		}

		return notifier;
	}


	/**
	 * Reads the ads from Creator, stores new or modified ones in the database
	 * and updates whether each ad is ready to be shown.
	 */
	public void getLoginAdNotificationsFromCreator()
	{
		// This check sits before the try, so when ads are disabled the finally-block props reload
		// does not run either.
		boolean showLoginAdsEnabled  =  util.isLoginAdsEnabled();
		// Only the exact value "YES" turns this on; it lets entries flagged as internal be stored
		// as well (see isAddToDB below).
		boolean isInternalCheck =  "YES".equals(NmsUtil.getParameter("PushNotification.InternalCheck"));

		if(!showLoginAdsEnabled){
			OpManagerLogger.printLog(2,"PUSH_NOTIFICATION:::Disabled");
			return;
		}
		try
		{
			// A placeholder: it is overwritten for every ad before it is used.
			boolean isConditionsMatched = Boolean.TRUE;

			JSONObject inputJSON = readInputFromCreator();

			if(inputJSON != null)
			{
				HashMap<Long, Properties> propsMap = getRequiredPropertiesFromCreator(inputJSON);

				if(propsMap.isEmpty()){
					OpManagerLogger.printLog(4,"PUSH_NOTIFICATION:::No ad found from Creator");
				}
				else{
					// Stored modified times keyed by creator ID; an ID missing here marks a new
					// ad.
					HashMap<Long, Long> dbPropsMap = dbUtil.getAllExistingModifiedTime();

					// One DataObject is loaded before the loop and reused for every update of an
					// existing ad.
					DataObject dobj = dbUtil.getAdNotificationDO();

					Iterator<Long> it = propsMap.keySet().iterator();

					while(it.hasNext())
					{

						Long creatorId = it.next();

						Properties creatorProps = propsMap.get(creatorId);

						Long lastModifiedTimeInCreator  = util.getTimeInMillis((String)creatorProps.get("ModifiedTime"));

						boolean isNewEntry = dbPropsMap.containsKey(creatorId) ? Boolean.FALSE.booleanValue() : Boolean.TRUE.booleanValue(); 

						// New entries compare against 0, so any positive remote time makes them
						// eligible. Example: remote 1700 against stored 1500 updates the row,
						// while equal times skip the download but still recompute readiness below.
						Long lastModifiedTimeInDB = isNewEntry ? 0l : dbPropsMap.get(creatorId);

						// Case-sensitive: only "Yes" marks an entry as internal.
						boolean isInternalEntry = "Yes".equals((String)creatorProps.get("internalEntry")) ? Boolean.TRUE : Boolean.FALSE;

						boolean isAddToDB = isInternalCheck ? (true) : (!isInternalEntry);
						
						OpManagerLogger.printLog(4,"PUSH_NOTIFICATION:isAddToDB="+isAddToDB+" for "+creatorProps);

						if(isAddToDB && lastModifiedTimeInCreator > lastModifiedTimeInDB)
						{
							Properties downloadSuccessProps  = LoginAdNotificationTask.getInstance().downloadImageOrText(creatorProps);

							// An empty result means the download failed; continue also skips the
							// readiness update for this ad.
							if(downloadSuccessProps.isEmpty()){
								OpManagerLogger.printLog(4,"PUSH_NOTIFICATION:could not download image for creatorProps"+creatorProps);
								continue;
							}

							if(isNewEntry){
								OpManagerLogger.printLog(4,"PUSH_NOTIFICATION:NewEntry found"+creatorId);
								// New rows are written through a fresh WritableDataObject, not the
								// shared dobj used for updates.
								DataObject wDobj =  new WritableDataObject();
								dbUtil.addNotificationDetailsInDB(wDobj,downloadSuccessProps);
							}
							else{
								OpManagerLogger.printLog(4,"PUSH_NOTIFICATION:Updating db entry"+creatorId);
								dbUtil.updateNotificationDetailsInDB(dobj,downloadSuccessProps);
							}
						}
						
						// Criteria are evaluated for every ad, including ones not re-downloaded in
						// this run, since conditions such as license state can change between
						// runs.
						isConditionsMatched = checkIfCriteriaMatches((String) creatorProps.get("criteria"));
						
						dbUtil.updateReadyToShowAds(creatorId, isConditionsMatched);
												
					}
				}
				// Runs even when the fetched map is empty, so deleteOtherExistingAds then receives
				// an empty map. It is skipped only when no JSON was read at all.
				dbUtil.deleteOtherExistingAds(propsMap);
			}
		}
		catch(Exception ex)
		{
			// The exception is printed, not rethrown, and ads after the one that failed are not
			// processed in this run.
			ex.printStackTrace();
		}
		finally
		{
			// The props reload runs whether or not the sync succeeded.
			dbUtil.loadLoginNotificationProps();
		}

		OpManagerLogger.printLog(4,"PUSH_NOTIFICATION:Task Completed");

	}

	public void getDemoLoginAdNotificationsFromCreator()
	{
		LinkedHashMap<Long, Properties> returnMap = new LinkedHashMap<Long, Properties>();
		Properties requiredProps = null;
		try
		{
			if(OnLineDemoXMLParser.getInstance().isOnLineDemo()){
				JSONArray jsonArray = new JSONArray();
				String productName = LicenseUtil.getProductName();
				// Maps the product code to a flag name. Any code not listed gives null, which is
				// still passed to readFormDemoJSON.
				productName = (productName.equals("OPM")) ? "isOPM" : (productName.equals("OPMPLUS")) ? "isOPMPLUS" :(productName.equals("OPUTILS")) ? "isOPUtils" : (productName.equals("FWA")) ? "isFWA" : (productName.equals("NCM")) ? "isNCM" :(productName.equals("NFA")) ? "isNFA" : null;
				String currentTime = util.getCurrentTime();
				JSONObject json = util.readFormDemoJSON(productName, currentTime);
				if(json != null){
					// A missing key makes org.json throw, and the catch below handles it.
					jsonArray = (JSONArray) json.get("OpManager_Demo_Ad");
					if(jsonArray != null  &&  jsonArray.length() > 0)
					{
						int length = jsonArray.length();
						for (int i = 0; i < length; i++)
						{
							requiredProps = new Properties();
							JSONObject jsonObj = (JSONObject) jsonArray.get(i);
							// The ID is read as a string and parsed. A non-numeric ID throws, and
							// the finally block still loads the ads collected before it.
							Long creatorIDfromCreator = Long.valueOf(jsonObj.getString("ID"));
							requiredProps.put("CountryAddedUser", jsonObj.get("Country.Added_User"));
							requiredProps.put("ToDate", jsonObj.get("To_Date"));
							requiredProps.put("creatorID", creatorIDfromCreator);
							requiredProps.put("FromDate", jsonObj.get("From_Date"));
							requiredProps.put("Product", jsonObj.get("Product"));
							requiredProps.put("ADLink", jsonObj.get("AD_Link"));
							requiredProps.put("ADContentLine2", jsonObj.get("AD_Content_Line2"));
							requiredProps.put("Active", jsonObj.get("Active"));
							requiredProps.put("ADContentLine1", jsonObj.get("AD_Content_Line1"));
							requiredProps.put("ADName", jsonObj.get("AD_Name"));
							requiredProps.put("Country", jsonObj.get("Country"));
							requiredProps.put("Region", jsonObj.get("Region"));
							requiredProps.put("AddedTime", jsonObj.getString("Added_Time"));
							// A LinkedHashMap keeps the array order. A repeated ID replaces the
							// earlier properties but keeps the first position.
							returnMap.put(creatorIDfromCreator, requiredProps);
						}
						OpManagerLogger.printLog(3,"PUSH_NOTIFICATION:::Demo Ads details:"+returnMap);
					}else{
						OpManagerLogger.printLog(3,"PUSH_NOTIFICATION:::No Demo ad found from Creator");
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally {
			// Only in the online demo are the collected ads loaded; the map may be empty or partly
			// filled.
			if(OnLineDemoXMLParser.getInstance().isOnLineDemo()){
				dbUtil.loadDemoLoginNotificationProps(returnMap);
			}
		}

	}

	/**
	 * Sends the fixed report path with the license type string and current time to readFormJSON,
	 * and returns null when nothing was read.
	 */
	public JSONObject readInputFromCreator() throws Exception
	{
		String url = "/api/json/inside-opmanager/view/New_login_page_ad_Report";
		String productName = LicenseUtil.getInstance().getLicenseTypeString();
		String currentTime = util.getCurrentTime();

		JSONObject inputJSON  = util.readFormJSON(url,productName,currentTime);

		if(inputJSON == null)
			return null;

		return inputJSON;
	}

	/**
	 * Criteria must be a JSON object whose "condition" array is combined with AND. True is
	 * returned only when the last condition passes, so an empty array, any failing condition or
	 * any parse error gives false. Example: with three conditions where the second fails, the loop
	 * breaks and the method returns false.
	 */
	public boolean checkIfCriteriaMatches(String criteria)
	{
		String conditionKey,conditionValue,comparator,queriedValue,dataType = null;
		boolean  isConditionSuccess ; 
		try
		{
			JSONObject criteriaObj = new JSONObject(criteria);
			JSONArray conditionArray = (JSONArray) criteriaObj.get("condition");

			for(int i=0; i<conditionArray.length();i++ )
			{
				JSONObject conditionObj =  (JSONObject) conditionArray.get(i);
				conditionKey = (String) conditionObj.get("key");
				conditionValue = (String) conditionObj.get("values");
				comparator = (String) conditionObj.get("comparator");
				// For AddOn the condition value names the add-on to look up, so it is passed
				// along; other keys need only the key.
				queriedValue = "AddOn".equals(conditionKey) ? LoginAdProductDetailsFetcher.getInstance().fetchProductDetails(conditionKey,conditionValue) : LoginAdProductDetailsFetcher.getInstance().fetchProductDetails(conditionKey);
				dataType = util.getConditionDataType(conditionKey);
				// When the configured type is "true", the type is chosen from the value itself:
				// "12345" becomes Long, while "12.3" or "abc" gives an empty type.
				dataType = "true".equals(dataType) ? (queriedValue.matches("[0-9]+") ? "Long" : "") : dataType;
				isConditionSuccess  = false;

				// Values with && or || are compound expressions and go to the boolean evaluator;
				// the rest are compared directly.
				if(!conditionValue.contains("&&") && !conditionValue.contains("||"))  
					isConditionSuccess  = util.isConditionMatched(comparator,dataType,conditionValue,queriedValue);
				else
					isConditionSuccess  = util.checkBooleanCondition(comparator,dataType,conditionValue,queriedValue);



				if(isConditionSuccess)
				{ 
					if(i == conditionArray.length()-1)
					{
						return Boolean.TRUE;
					}
				}
				else
				{
					OpManagerLogger.printLog(4,"PUSH_NOTIFICATION:Condition failed for ::::::::::"+conditionKey);
					break;
				}    			
			}   
		}
		catch(Exception e)
		{
			e.printStackTrace(); 
			return Boolean.FALSE;
		}

		return Boolean.FALSE;

	}
	
	/**
	 * Reads the "New_login_page_ad" array and renames each record's fields into the keys used by
	 * the DB and download code. A repeated ID keeps only the last record, and a missing or empty
	 * array gives an empty map.
	 */
	public HashMap<Long,Properties> getRequiredPropertiesFromCreator(JSONObject inputJSON) throws Exception
	{
        HashMap<Long, Properties> returnMap = new HashMap<Long, Properties>();
        JSONArray jsonArray = (JSONArray) inputJSON.get("New_login_page_ad");
        Properties requiredProps;
        if(jsonArray != null  &&  jsonArray.length() > 0)
        {
            int length = jsonArray.length();
            for (int i = 0; i < length; i++)
            {
                requiredProps = new Properties();
                JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                Long creatorIDfromCreator = (Long) jsonObj.get("ID");
                requiredProps.put("ModifiedTime",jsonObj.get("Modified_Time"));
                requiredProps.put("internalEntry",jsonObj.get("Internal_purpose"));
                requiredProps.put("creatorID",creatorIDfromCreator);
                requiredProps.put("criteria", jsonObj.get("Criteria"));
                requiredProps.put("adType", jsonObj.getString("Ad_type"));
                requiredProps.put("adImage", jsonObj.getString("Ad_image"));
                requiredProps.put("hyperLink", jsonObj.getString("Url"));
                requiredProps.put("richText", jsonObj.getString("Rich_Text"));
                requiredProps.put("startTime", jsonObj.getString("Start_time"));
                requiredProps.put("endTime",jsonObj.getString("End_time"));
                // Ad_Property and Country are optional and default to an empty string.
                requiredProps.put("Ad_Property", jsonObj.has("Ad_Property") ? jsonObj.getString("Ad_Property") : "");
                // Brackets are stripped from the country list: "[India, Japan]" becomes "India,
                // Japan".
                requiredProps.put("Country", jsonObj.has("Country") ? jsonObj.getString("Country").replace("[", "").replace("]", ""):"");
                // These four fields are read with getString and no has() check, so each record
                // must carry them. They are stored only when non-empty.
                if(!util.isEmpty(jsonObj.getString("Chinese_Url"))) {
                	requiredProps.put("ChineseUrl", jsonObj.getString("Chinese_Url"));
                }
                if(!util.isEmpty(jsonObj.getString("Japanese_Url"))) {
                	requiredProps.put("JapaneseUrl", jsonObj.getString("Japanese_Url"));
                }
                if(!util.isEmpty(jsonObj.getString("Chinese_Text"))) {
                	requiredProps.put("ChineseText", jsonObj.getString("Chinese_Text"));
                }
                if(!util.isEmpty(jsonObj.getString("Japanese_Text"))) {
                	requiredProps.put("JapaneseText", jsonObj.getString("Japanese_Text"));
                }
                returnMap.put(creatorIDfromCreator, requiredProps);
            }
        }
        
        OpManagerLogger.printLog(4,"PUSH_NOTIFICATION - JSONObject fetched from creator is :"+returnMap);
        return returnMap;
	}

}
