/*
 * Caches the rows of LoginPageNotificationDetails in memory, keyed by CREATOR_ID, and picks which
 * ads to show on the login page, in the product top band, or in an online demo. A single shared
 * instance loads the cache when it is built; loadLoginNotificationProps rebuilds it later. An ad
 * is shown only if its creator id is also in the ready-to-show list, which callers fill through
 * updateReadyToShowAds. Write methods insert, update and delete table rows. Removing stale ads
 * also drops them from the ready list and deletes their images, and per-user dismissals go to
 * ClosedADNotification. Demo filtering reads a separate map that loadDemoLoginNotificationProps
 * must set first.
 */
package com.adventnet.me.opmanager.server.loginad;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.util.OnLineDemoXMLParser;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class LoginAdNotificationDBUtil {

	/**
	 * Cache of one Properties per ad, keyed by CREATOR_ID; LinkedHashMap keeps the order the load
	 * query returned.
	 */
	private LinkedHashMap<Long,Properties> adNotificationMap = null; 
	/**
	 * Demo ads, keyed by creator id, each holding "Country" and "Region" properties; stays null
	 * until loadDemoLoginNotificationProps runs in demo mode.
	 */
	private LinkedHashMap<Long,Properties> demoAdNotificationProps= null;
	private static LoginAdNotificationDBUtil dbUtil = null;
	/**
	 * Creator ids cleared for display; every show-list method requires membership here in addition
	 * to the cached row.
	 */
	private LinkedList<Long> criMatchedAds = null;
	/**
	 * The four strings below are the AD_PROPERTY values that place an ad, plus the COUNTRY value
	 * meaning every country.
	 */
	private String loginPageAd =  "LoginUI";
	private	String topBandAd = "ProductTopBand";
	private	String bothPageAd = "Both";
	private String allCountryAd = "ALL";
	/*
	 * This method is used as singleTon class
	 */
	public static synchronized LoginAdNotificationDBUtil getInstance(){
		// Synchronized, so concurrent first calls still create one instance; creating it queries
		// the database.
		if(dbUtil ==null){
			dbUtil = new LoginAdNotificationDBUtil();
		}
		return dbUtil;
	}
	
	public void updateReadyToShowAds(Long creatorId,boolean isToAdd) {
		// Adds only when absent and removes only when present, so the list never holds a creator
		// id twice; the status is only logged.
		boolean doesExist = criMatchedAds.contains(creatorId);
		boolean status = isToAdd ? !doesExist && criMatchedAds.add(creatorId) : doesExist && criMatchedAds.remove(creatorId);
		OpManagerLogger.printLog(4, "PUSH_NOTIFICATION:creatorId="+creatorId+" isToAdd="+isToAdd+" doesExist Already="+(doesExist)+" returning status="+(status));
	}
	public void deleteFromReadyToShowAds(ArrayList<Long> deleteList) {
		// removeAll drops every occurrence of each listed id; ids not in the list are ignored.
		criMatchedAds.removeAll(deleteList);
		OpManagerLogger.printLog(4, "PUSH_NOTIFICATION::: deleteList:"+deleteList+" .Now criMatchedAds="+criMatchedAds);
	}
	
	
	private LoginAdNotificationDBUtil()
	{
		// The map is created, then filled, and criMatchedAds is created only after the load, so
		// the load's log line shows null for the ready list on this first call.
		adNotificationMap = new LinkedHashMap<Long, Properties>();
		loadLoginNotificationProps();
		criMatchedAds = new LinkedList<Long>();
	}
	public  HashMap getAdNotificationMap() {
		return adNotificationMap;
	}

	

	public  void loadLoginNotificationProps()
	{
		// A fresh map replaces the old one, so rows deleted in the database vanish from the cache;
		// if the query fails, the cache stays empty or partly filled.
		adNotificationMap =  new LinkedHashMap<Long, Properties>();
		SelectQuery sq = new SelectQueryImpl(new Table("LoginPageNotificationDetails"));
       	sq.addSelectColumn(new Column("LoginPageNotificationDetails", "*"));
		// The map is filled in this query order, sorted on TRANSLATED_TEXT.
		sq.addSortColumn(new SortColumn("LoginPageNotificationDetails","TRANSLATED_TEXT",false));
		
		DataObject dObj = null ; 
		try {
			dObj = DataAccess.get(sq);
			Iterator itr = dObj.getRows("LoginPageNotificationDetails");
			while(itr.hasNext()){	
				Row row  = (Row)itr.next();
				Long creatorId = (Long)row.get("CREATOR_ID");

				Properties loginNotificationProps = new Properties();
								
				Long lmt = (Long)row.get("LAST_MODIFIED_TIME");
				loginNotificationProps.put("CREATOR_ID",row.get("CREATOR_ID"));
				loginNotificationProps.put("LAST_MODIFIED_TIME",lmt);
				loginNotificationProps.put("AD_TYPE",row.get("AD_TYPE"));
				loginNotificationProps.put("SHOW_CURRENT_AD",row.get("SHOW_CURRENT_AD"));
				// Missing banner path and AD_PROPERTY become "", so later getProperty calls and
				// string checks get a value.
				loginNotificationProps.put("AD_BANNER_PATH", row.get("AD_BANNER_PATH") == null ? "" : row.get("AD_BANNER_PATH"));//NO I18N
				
				String translatedHyperLink = (row.get("TRANSLATED_HYPERLINK") == null) ? null : ((String)row.get("TRANSLATED_HYPERLINK"));
				String adHyperLink =  (row.get("AD_HYPERLINK") == null) ? "" :((String)row.get("AD_HYPERLINK"));
				// A translated link wins over AD_HYPERLINK; with neither set the cached link is
				// "".
				loginNotificationProps.put("AD_HYPERLINK", (translatedHyperLink != null) ? translatedHyperLink : adHyperLink);
				loginNotificationProps.put("AD_HYPERTEXT",row.get("AD_HYPERTEXT"));
				
				String translatedText  = row.get("TRANSLATED_TEXT") == null ? null : ((String)row.get("TRANSLATED_TEXT"));
				String adText = (row.get("AD_TEXT") != null) ? ((String)row.get("AD_TEXT")) : " ";
				// Same preference for the text, but the fallback when both are null is a single
				// space.
				loginNotificationProps.put("AD_TEXT",(translatedText != null ) ? translatedText : adText);
				
				loginNotificationProps.put("START_TIME",row.get("START_TIME"));
				loginNotificationProps.put("END_TIME",row.get("END_TIME"));
				loginNotificationProps.put("AD_PROPERTY", (row.get("AD_PROPERTY") != null  ) ? ((String)row.get("AD_PROPERTY")):"");
				loginNotificationProps.put("COUNTRY",(String)row.get("COUNTRY"));
				adNotificationMap.put(creatorId,loginNotificationProps);
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		OpManagerLogger.printLog(4, "PUSH_NOTIFICATION:Ready to show list="+criMatchedAds+" and notificationMap:" + adNotificationMap);//NO I18N
		
	}
	

	public  void loadDemoLoginNotificationProps(LinkedHashMap<Long, Properties> returnMap) 
	{
		// Outside demo mode the call is ignored; in demo mode the caller's map itself is kept, so
		// later changes to it show in getValidAdsListDemo.
		if(OnLineDemoXMLParser.getInstance().isOnLineDemo()){
			demoAdNotificationProps = new LinkedHashMap<Long, Properties>();
			demoAdNotificationProps = returnMap;
		}
	}
	
	

	public void updateShowCurrentAdProp(long loginAdID)
	{
		try {
			// Writes only when a row with this CREATOR_ID exists, then mirrors the flag in the
			// cache so getAllValidAdsList skips the ad without a reload.
			DataObject obj = DataAccess.get("LoginPageNotificationDetails", new Criteria(new Column("LoginPageNotificationDetails", "CREATOR_ID"),loginAdID,QueryConstants.EQUAL));
			if(!obj.isEmpty()) {
				UpdateQuery updateQuery = new UpdateQueryImpl("LoginPageNotificationDetails");
				updateQuery.setCriteria(new Criteria(new Column("LoginPageNotificationDetails","CREATOR_ID"), loginAdID,QueryConstants.EQUAL));
				updateQuery.setUpdateColumn("SHOW_CURRENT_AD",false); 
				DataAccess.update(updateQuery);
				adNotificationMap.get(loginAdID).put("SHOW_CURRENT_AD", false);
			}

		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Reads every row straight from the database, not the cache, for example to give
	 * updateNotificationDetailsInDB a DataObject that holds the row to change.
	 */
	public DataObject getAdNotificationDO() throws DataAccessException{
		SelectQuery sq = new SelectQueryImpl(new Table("LoginPageNotificationDetails"));
       	sq.addSelectColumn(new Column("LoginPageNotificationDetails", "*"));
    	DataObject dObj = DataAccess.get(sq);
    	return dObj;
	}
	

	
	public void addNotificationDetailsInDB(DataObject addDO,Properties adDetails) throws Exception
	{
		// Inserts one row into the caller's DataObject and commits it; SHOW_CURRENT_AD always
		// starts true.
		Row row = new Row("LoginPageNotificationDetails");
		row.set("LAST_MODIFIED_TIME", adDetails.get("LAST_MODIFIED_TIME"));
		row.set("CREATOR_ID", adDetails.get("CREATOR_ID"));
		row.set("AD_TYPE", adDetails.get("AD_TYPE"));
		row.set("SHOW_CURRENT_AD",true);
		row.set("AD_HYPERLINK", adDetails.get("AD_HYPERLINK"));
		row.set("AD_HYPERTEXT",adDetails.get("AD_HYPERTEXT"));
		if(adDetails.get("AD_BANNER_PATH")!=null )
			row.set("AD_BANNER_PATH",adDetails.get("AD_BANNER_PATH"));
		// Only one of TRANSLATED_TEXT or AD_TEXT is written, so a translated ad stores no AD_TEXT.
		if(adDetails.get("TRANSLATED_TEXT")!=null )
			row.set("TRANSLATED_TEXT",adDetails.get("TRANSLATED_TEXT"));
		else
			row.set("AD_TEXT", adDetails.get("AD_TEXT"));
		
		// AD_HYPERLINK was already set above, so a translated link is stored next to it, while the
		// else branch writes the same value again.
		if(adDetails.get("TRANSLATED_HYPERLINK")!=null)
			row.set("TRANSLATED_HYPERLINK", adDetails.get("TRANSLATED_HYPERLINK"));
		else
			row.set("AD_HYPERLINK", adDetails.get("AD_HYPERLINK"));
		
		row.set("START_TIME", adDetails.get("START_TIME"));
		row.set("END_TIME", adDetails.get("END_TIME"));
		row.set("AD_PROPERTY",adDetails.get("AD_PROPERTY"));
		row.set("COUNTRY",adDetails.get("COUNTRY"));
		addDO.addRow(row);
		DataAccess.add(addDO);
	}

	public void updateNotificationDetailsInDB(DataObject dObj,Properties adDetails) throws Exception
	{
		Long creatorId = (Long)adDetails.get("CREATOR_ID");
		// dObj must already contain the row for this CREATOR_ID, since the row is looked up there
		// and not in the database.
		Row row = dObj.getRow("LoginPageNotificationDetails",new Criteria(new  Column("LoginPageNotificationDetails", "CREATOR_ID"),creatorId,QueryConstants.EQUAL));
		row.set("LAST_MODIFIED_TIME", adDetails.get("LAST_MODIFIED_TIME"));
		row.set("CREATOR_ID", creatorId);
		row.set("AD_TYPE", adDetails.get("AD_TYPE"));
		// Every column is overwritten from adDetails, absent keys included, and SHOW_CURRENT_AD
		// goes back to true, so an update makes a login-page ad showable again.
		row.set("SHOW_CURRENT_AD",true);
		row.set("TRANSLATED_HYPERLINK", adDetails.get("TRANSLATED_HYPERLINK"));
		row.set("AD_HYPERLINK", adDetails.get("AD_HYPERLINK"));
		row.set("AD_HYPERTEXT",adDetails.get("AD_HYPERTEXT"));
		row.set("TRANSLATED_TEXT",adDetails.get("TRANSLATED_TEXT"));
		row.set("AD_TEXT",adDetails.get("AD_TEXT"));
		row.set("AD_BANNER_PATH",adDetails.get("AD_BANNER_PATH"));
		row.set("START_TIME", adDetails.get("START_TIME"));
		row.set("END_TIME", adDetails.get("END_TIME"));
		row.set("AD_PROPERTY",adDetails.get("AD_PROPERTY"));
		row.set("COUNTRY",adDetails.get("COUNTRY"));
		dObj.updateRow(row);
		DataAccess.update(dObj);
	}

	
	private ArrayList<Long> getOlderEntries(Long [] creatorIdsFromCreator) throws DataAccessException {
		ArrayList<Long> arrayListToRemove = new ArrayList<Long>();
		SelectQuery sq = new SelectQueryImpl(new Table("LoginPageNotificationDetails"));
       	sq.addSelectColumn(new Column("LoginPageNotificationDetails", "*"));

		// NOT_IN picks rows whose creator is absent from the incoming set, e.g. stored ids 1, 2, 3
		// against {2, 3} give [1].
		Criteria cri = new Criteria(new Column("LoginPageNotificationDetails", "CREATOR_ID"),creatorIdsFromCreator,QueryConstants.NOT_IN);
		sq.setCriteria(cri);
		OpManagerLogger.printLog(4, "PUSH_NOTIFICATION:getting the creatorIds with criteria:"+cri);
		DataObject oldAdDO = DataAccess.get(sq);
		if(!oldAdDO.isEmpty()) {
			Iterator it = oldAdDO.getRows("LoginPageNotificationDetails");
			while(it.hasNext()) {
				Row row = (Row) it.next();
				arrayListToRemove.add((Long)row.get("CREATOR_ID"));
			}
		}
   	return arrayListToRemove;
	}
	
	/*
	 * This Method is used to Delete the Existing Ads in DB which is not Present in Creator
	 */
	public void deleteOtherExistingAds(HashMap<Long, Properties> map) throws Exception {
		// list is an ArrayList<Long>, so this call goes to the list overload below, not back into
		// this method.
		ArrayList<Long> list = getOlderEntries(map.keySet().toArray(new Long[map.size()]));
		if(!list.isEmpty()) {
			OpManagerLogger.printLog(4, "PUSH_NOTIFICATION: Going to delete the creatorIds"+list);
			deleteOtherExistingAds(list);
		}
	}

	/*
	 * Deleting all the old Entries from Creator - those DBs which is not present in Creator
	 */
	public void deleteOtherExistingAds(ArrayList<Long> oldCreatorIds) throws Exception {
		if(oldCreatorIds != null && !oldCreatorIds.isEmpty()) {
			OpManagerLogger.printLog(4, "PUSH_NOTIFICATION:Deletting the creatorIds "+oldCreatorIds);
			Long [] oldCreatorIdsArr = oldCreatorIds.toArray(new Long[oldCreatorIds.size()]);
			// Rows go first, then the ready-list entries, then the image files; adNotificationMap
			// keeps these entries until the next load, but the ready list no longer admits them.
			DataAccess.delete("LoginPageNotificationDetails", new Criteria(new  Column("LoginPageNotificationDetails", "CREATOR_ID"),oldCreatorIdsArr,QueryConstants.IN));
			OpManagerLogger.printLog(4, "PUSH_NOTIFICATION:Deleted Old entries from DB");
			deleteFromReadyToShowAds(oldCreatorIds);
			LoginAdNotificationTask.getInstance().deleteOlderImages(oldCreatorIds);
			OpManagerLogger.printLog(4, "PUSH_NOTIFICATION:Deleted Old entries Image from Directory");
		}
	}

	/**
	 * Built from the cache, not the database, so it reflects the last loadLoginNotificationProps
	 * plus any cache edits since.
	 */
	public HashMap<Long,Long> getAllExistingModifiedTime() throws DataAccessException {
		HashMap<Long,Long> map = new HashMap<Long,Long>();
		Iterator it = adNotificationMap.keySet().iterator();
		while(it.hasNext()) {
			Long creatorId = (Long) it.next();
			Properties prop = adNotificationMap.get(creatorId);
			Long lmt  = (Long)prop.get("LAST_MODIFIED_TIME");
			map.put(creatorId,lmt);
		}
		OpManagerLogger.printLog(4, "PUSH_NOTIFICATION: returning all ModifiedTime ="+map);
		return map;
	}
	

	
	public void addADClosed(Long userId,ArrayList<Long> creatorIdsList) throws DataAccessException {
		OpManagerLogger.printLog(4, "PUSH_NOTIFICATION:Going to close Ads:"+creatorIdsList+" ::: for userId:"+userId);
		//fetch the adid's from creatorIDs list that has to be closed by a user
		DataObject loginAdDObj = DataAccess.get("LoginPageNotificationDetails",new Criteria(new Column("LoginPageNotificationDetails", "CREATOR_ID"),creatorIdsList.toArray(new Long[creatorIdsList.size()]),QueryConstants.IN));
		// An empty result is only logged; the loop below then adds nothing.
		if(loginAdDObj.isEmpty()) {
			OpManagerLogger.printLog(4, "PUSH_NOTIFICATION:Found Empty DataObject  in LoginPageNotificationDetails for  creatorIdsList:"+creatorIdsList+" when trying to close ad for user:"+userId);
		}
		Iterator it = loginAdDObj.getRows("LoginPageNotificationDetails");
		while(it.hasNext()) {
			Row adRow = (Row)it.next();
			Long ad_id = (Long) adRow.get("ID");
			Row row = new Row("ClosedADNotification");
			row.set("AD_ID", ad_id);
			row.set("USERID", userId);
			// Each closure is committed in its own DataObject, so a failure partway leaves the
			// earlier closures saved.
			DataObject dObj = DataAccess.constructDataObject();
			OpManagerLogger.printLog(4, "PUSH_NOTIFICATION:Closing ad for   creatorId:"+adRow.get("CREATOR_ID")+", useId:"+userId+" adId:"+ad_id);
			dObj.addRow(row);
			DataAccess.add(dObj);
		}
	}
	/*
	 * Fetching the ads closed by the user
	 */
	private ArrayList getClosedAdsByUser(long userId){
		ArrayList<Long> list = new ArrayList<Long>();
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("LoginPageNotificationDetails"));
			// The inner join on ID = AD_ID, filtered by USERID, returns only ads this user closed;
			// their CREATOR_ID values are collected.
			sq.addJoin(new Join("LoginPageNotificationDetails","ClosedADNotification",new String[]{"ID"},new String[]{"AD_ID"},Join.INNER_JOIN));
			sq.addSelectColumn(new Column("LoginPageNotificationDetails", "*"));
			sq.addSelectColumn(new Column("ClosedADNotification","*"));
			sq.setCriteria(new Criteria(new Column("ClosedADNotification", "USERID"),userId,QueryConstants.EQUAL));
			DataObject dobj = DataAccess.get(sq);
			if(!dobj.isEmpty()) {
				Iterator it = dobj.getRows("LoginPageNotificationDetails");
				while(it.hasNext()) {
					Row row = (Row)it.next();
					list.add((Long)row.get("CREATOR_ID"));
				}
			}
		} catch (DataAccessException ex) {
			// On a query error the list stays empty, so no ads are excluded for this user.
			OpManagerLogger.printLog(4, "PUSH_NOTIFICATION:Exception in getting closed ad by user:"+userId);
		}
		OpManagerLogger.printLog(4, "PUSH_NOTIFICATION: Ads closed by the user:"+userId+" list is=>"+list);
		return list;
	}
	
	public ArrayList getValidAdsList(long userId,HttpServletRequest request) {
		ArrayList returnList = new ArrayList();
		// getCountryName falls back to ALL, so browserCountry is never null here.
		ArrayList closedAds = getClosedAdsByUser(userId); 
		String browserCountry = getCountryName(request) ;
		Iterator it = adNotificationMap.keySet().iterator();
		while(it.hasNext()) {
			Long creatorId = (Long) it.next();
			Properties prop = adNotificationMap.get(creatorId);
			String adProp = prop.getProperty("AD_PROPERTY","");
			String dbCountry = prop.getProperty("COUNTRY", allCountryAd);
			// Top-band list: not closed by this user, placed as ProductTopBand or Both, ready to
			// show, and country matched, all case-insensitively via upper case.
			if( !closedAds.contains(creatorId) &&  isTopBandAd(adProp) && criMatchedAds.contains(creatorId)  && isCountryMatched(dbCountry.toUpperCase(),browserCountry.toUpperCase()) ) {
				returnList.add(adNotificationMap.get(creatorId));
			}
		}
		OpManagerLogger.printLog(4, "PUSH_NOTIFICATION:List of Ads after excluding the closed for"+userId+" and from country:"+browserCountry+" is:"+returnList+" Where criMatchedAds="+criMatchedAds+" and closedAds:"+closedAds);
		return returnList;
	}
	
	
	
	public ArrayList getValidAdsListDemo(HttpServletRequest request) {
		ArrayList arrayList= new ArrayList();
		try{
		if((!OnLineDemoXMLParser.getInstance().isOnLineDemo()))
			return null;
		// A missing CountryCode cookie becomes ALL; a missing region cookie stays null.
		String countrycode =CommonUtil.getInstance().readCookie(request, "CountryCode");
		String Region=CommonUtil.getInstance().readCookie(request, "region");
		countrycode=(countrycode==null) ? allCountryAd:countrycode;
		Iterator it = demoAdNotificationProps.keySet().iterator();
		while(it.hasNext()) {
			Long creatorId = (Long) it.next();
			Properties prop = demoAdNotificationProps.get(creatorId);
			String countryname = prop.getProperty("Country"); 
			String regiondemo = prop.getProperty("Region"); 
			// The code is the text after the first underscore, e.g. a Country of X_IN yields IN; a
			// value without an underscore throws, and the catch returns the ads gathered so far.
			String countryCodedemo = countryname.split("_")[1];
			
			
			
			// Brackets are stripped and the rest split on commas without trimming, so "[a,b]"
			// gives "a" and "b" while "[a, b]" gives "a" and " b".
			String[] regiondemoArray = regiondemo.replace("[", "").replace("]", "").split(",");
		
			
			if(countryCodedemo.equals(countrycode) || countryCodedemo.equals(allCountryAd))
			{
				// Either side being ALL accepts the ad without looking at regions.
				if(countryCodedemo.equals(allCountryAd) || countrycode.equals(allCountryAd))
				{
					arrayList.add(prop);
					continue;
				}
				// a specific country needs a matching region cookie, or an ad with an empty region entry
				if(Region!=null)
				{
					// A region list written as "[]" splits to a single empty entry, so it matches
					// any region cookie.
					for(int i=0;i<regiondemoArray.length;i++)
					{
						if(regiondemoArray[i].equals(Region)||regiondemoArray[i].equals(""))
						{
							arrayList.add(prop);
							break;
						}
					}
				}
			}
		}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return arrayList;
	}
	
	
	public ArrayList getAllValidAdsList(String browserCountry) {
		ArrayList returnList = new ArrayList();
		// A null country is treated as ALL, which then matches only ads whose COUNTRY is ALL.
		browserCountry = browserCountry == null ? allCountryAd : browserCountry ;  
		Iterator it = adNotificationMap.keySet().iterator();
		while(it.hasNext()) {
			Long creatorId = (Long) it.next();
			Properties prop = adNotificationMap.get(creatorId);
			Boolean toShow =  (Boolean)prop.get("SHOW_CURRENT_AD");
			String adProp = prop.getProperty("AD_PROPERTY","");
			String dbCountry = prop.getProperty("COUNTRY", allCountryAd);
			// Login-page list: SHOW_CURRENT_AD true, placed as LoginUI or Both, ready to show, and
			// country matched; user closures are not checked here.
			if(toShow && isLoginPageAd(adProp) && criMatchedAds.contains(creatorId) && isCountryMatched(dbCountry.toUpperCase(),browserCountry.toUpperCase())) {
				returnList.add(prop);
			}
		}
		OpManagerLogger.printLog(4, "PUSH_NOTIFICATION:List of Ads after excluding the closed for LoginPage "+" from country:"+browserCountry+" "+" is:"+returnList+" Where criMatchedAds="+criMatchedAds);
		return returnList;
	}

	private String getCountryName(HttpServletRequest request) {
		// The CountryName cookie is the only source of the browser's country; without it ALL is
		// used.
		String countryNameFromCookies = CommonUtil.getInstance().readCookie(request, "CountryName");
		String browserCountry = (countryNameFromCookies == null) ? allCountryAd : countryNameFromCookies;
		return browserCountry;
	}
	/*
	 * It is used to check if the Ads needs to be shown in loginpage   Option name will be 'LoginUI' or 'Both'
	 */
	private boolean isLoginPageAd(String adProp) {
		return (loginPageAd.equals(adProp)) || (bothPageAd.equals(adProp));
	}

	/*
	 * It is used to check if the Ads needs to be shown in TopBand Option name will be 'ProductTopBand' or 'Both'
	 */
	private boolean isTopBandAd(String adProp) {
		return ((topBandAd.equals(adProp) || (bothPageAd.equals(adProp))));
	}
	
	private boolean isCountryMatched(String dbCountry, String browserCountry) {
		// Substring match, so a stored "INDIA,JAPAN" matches a browser country of "JAPAN", and a
		// stored ALL matches every country.
		return (( dbCountry.contains(browserCountry)) || dbCountry.equalsIgnoreCase(allCountryAd) );
	}
}
