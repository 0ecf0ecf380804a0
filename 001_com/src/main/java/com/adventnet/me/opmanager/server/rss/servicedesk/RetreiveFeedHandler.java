/*
 * Turns the items of a received RSS channel, picked by GUID, into lookup data for ticket fields:
 * comma-separated category, priority and technician strings, a link, and two JSON trees built from
 * newline-and-comma text. processFeed fills the public fields, and getSubCategories, getItems and
 * getTechnicians then read csiObj and grpTechObj, so they return empty lists until a feed with the
 * matching items has been processed. getObjAsList flattens whatever shape org.json accumulate
 * produced (String, JSONObject or JSONArray) into a list of names.
 */
package com.adventnet.me.opmanager.server.rss.servicedesk;

import com.adventnet.rss.core.ChannelIF;
import com.adventnet.rss.core.FeedReceiveListener;
import com.adventnet.rss.core.ItemIF;
import com.adventnet.rss.core.RssEvent;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RetreiveFeedHandler implements FeedReceiveListener {

	public String category = "";
	public String priority = "";
	public String technician ="";
	public JSONObject csiObj = new JSONObject();

	public JSONObject grpTechObj = null;
	/**
	 * Group names seen by parseGroupTechTree, in first-seen order and without duplicates; it is
	 * only appended to, so names from earlier feeds stay.
	 */
	public ArrayList grpList = new ArrayList();

	public URL link = null;

	public void processFeed (RssEvent rssEvent) {
				try {
					ChannelIF channel = rssEvent.getChannel();
					if(channel == null)
					return ;
					Collection itemColl = channel.getItems();
					if(itemColl == null) {
							return ;
					}
					Iterator itemIter = itemColl.iterator();
					if(itemIter == null) {
							return ;
					}
					while(itemIter.hasNext()) {
								ItemIF item = (ItemIF)itemIter.next();
								String guid = item.getGuid();
								// GUIDs are compared ignoring case, and items with any other GUID
								// are skipped. Fields keep their values across feeds, and an
								// exception stops the loop with only the fields reached so far
								// updated.
								if (guid.equalsIgnoreCase("CategoryDefinitions:GUID")){
									category = item.getDescription().toString();
									System.out.println("DEBUG:::The Category obtained is ::::"+category);
								} else if (guid.equalsIgnoreCase("PriorityDefinitions:GUID")){
									priority = item.getDescription().toString();

								} else if (guid.equalsIgnoreCase("TechnicianDefinitions:GUID")){
									technician = item.getDescription().toString();
								} else if (guid.equalsIgnoreCase("Link:GUID")){
									link = item.getLink();
								} else if (guid.equalsIgnoreCase("CSITree:GUID")){
									csiObj = parseCSITree(item.getDescription().toString());
								} else if (guid.equalsIgnoreCase("GroupTechTree:GUID")){
									grpTechObj = parseGroupTechTree(item.getDescription().toString());
								}
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				}
	}

	/**
	 * Builds category -> subcategory -> item from lines of "category", "category,subcategory" or
	 * "category,subcategory,item"; any other field count is treated as a bare category. accumulate
	 * turns a repeated key into a JSONArray, e.g. "Hardware,Printer,Laser",
	 * "Hardware,Printer,Inkjet", "Hardware,Monitor" gives
	 * {Hardware:[{Printer:[Laser,Inkjet]},{Monitor:""}]}.
	 */
	private JSONObject parseCSITree(String csiStr){
		JSONObject csi = new JSONObject();
		try{
			System.out.println("csi tree desc:"+csiStr);
			String[] csiArr = csiStr.split("\n");

			// Carried between lines so that consecutive rows for the same subcategory are merged
			// into the object already stored in csi.
			JSONObject itemObj = new JSONObject();
			for (int i=0; i<csiArr.length;i++){
				String[] eachArr = csiArr[i].split(",");
				int len = eachArr.length;
				String catName = eachArr[0];
				String val ="";
				String itemVal = "";
				if (len == 2){
					val = eachArr[1];
				} else if (len ==3){
					val = eachArr[1];
					itemVal = eachArr[2];
				}
				if(val.equals("")){//category without sub-category
					itemObj = new JSONObject();
				} else {
					if(csi.has(catName)) { //already the category element is added; so obtain the existing category obj with sub-category names as key
						// Only the previous line's object is checked, so rows for one subcategory
						// must be adjacent, otherwise a second object with the same key is added.
						// The continue avoids adding the same object to csi a second time.
						if(itemObj.has(val)) { //already the subcategory element is added ;so obtain the existing item obj(arraylist) with item names
							itemObj.accumulate(val, itemVal);
							continue;
						} else { //subcategory element not initiated
							itemObj = new JSONObject();
							itemObj.accumulate(val, itemVal);
						}
					} else {
						itemObj = new JSONObject();
						itemObj.accumulate(val, itemVal);
					}
				}
				csi.accumulate(eachArr[0], itemObj);
			}
		} catch(Exception e) {
			System.out.println("Exception while parsing csi tree:"+e);
			e.printStackTrace();
		}
		return csi;
	}

	/**
	 * Returns the subcategory names under a category for both shapes parseCSITree yields; a
	 * missing category makes get throw, which is caught and gives an empty list.
	 */
	public ArrayList<String> getSubCategories(String categoryName){
		ArrayList<String> categoryList = new ArrayList<String>();

		try {
			Object resultObj = csiObj.get(categoryName);
			if(resultObj instanceof JSONArray) { //JSONArray of JSONObjects of SubCategories in the category
				JSONArray subCatArr = (JSONArray)resultObj;
				for (int i=0; i<subCatArr.length(); i++) {
					Object obj = subCatArr.get(i);
					if(obj instanceof JSONObject){
						JSONObject subcatItemObj = (JSONObject)obj;
						Iterator<String> ite =subcatItemObj.keys();
						while (ite.hasNext()) {
							String subCategoryName = ite.next();
							categoryList.add(subCategoryName);
						}
					}
				}
			} else if (resultObj instanceof JSONObject){ //only one sub category is available in the category
				JSONObject subcatItemObj = (JSONObject)resultObj;
				Iterator<String> ite =subcatItemObj.keys();
				while (ite.hasNext()) {
					categoryList.add(ite.next());
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}

		return categoryList;
	}

	/**
	 * "none" returns the plain technician list split on commas with empty entries dropped; any
	 * other value looks up the group, giving an empty list if no GroupTechTree item has arrived or
	 * the group is unknown.
	 */
	public ArrayList<String> getTechnicians(String tktGroup) {
		ArrayList<String> techList = new ArrayList<String>();

		try {
			if(tktGroup.equals("none")) {
				for (String tech: technician.split(",")){
					if(!tech.isEmpty()){
						techList.add(tech);
					}
				}
			} else {
				if(grpTechObj!=null){
					if(grpTechObj.has(tktGroup)){
						Object resultObj = grpTechObj.get(tktGroup);
						getObjAsList(resultObj, techList);
					}
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}

		return techList;
	}

	/**
	 * Flattens the item value of the first subcategory object with the given name; an unknown
	 * category or subcategory, or a subcategory stored as "" (no items), gives an empty list.
	 */
	public ArrayList<String> getItems(String categoryName, String subCategoryName) {
		ArrayList<String> itemList = new ArrayList<String>();

		try {
			Object resultObj = csiObj.get(categoryName);
			Object itemObj=null;
			if(resultObj instanceof JSONArray) { //JSONArray of JSONObjects of SubCategories in the category
				JSONArray subCatArr = (JSONArray)resultObj;
				for (int i=0; i<subCatArr.length(); i++) {
					Object obj = subCatArr.get(i);
					if(obj instanceof JSONObject){
						JSONObject subcatObj = (JSONObject)obj;
						if(subcatObj.has(subCategoryName)) { //obtain the JSONObject containing the subcategory
							itemObj = subcatObj.get(subCategoryName);
							break;
						}
					}
				}
			} else if (resultObj instanceof JSONObject){ //only one sub category is available
				JSONObject subcatItemObj = (JSONObject)resultObj;
				itemObj = subcatItemObj.get(subCategoryName);
			}
			getObjAsList(itemObj, itemList);
		}catch(Exception ex) {
			ex.printStackTrace();
		}

		return itemList;
	}

	/**
	 * Appends to list: a JSONArray adds each String element and the keys of each JSONObject
	 * element, a JSONObject adds its keys, and a String is added unless empty. Empty strings
	 * inside an array are still added; null adds nothing.
	 */
	private void getObjAsList(Object resultObj, ArrayList<String> list)throws Exception{
		if(resultObj instanceof JSONArray) { //array of items of subcategory
			JSONArray itemArr = (JSONArray)resultObj;
			for (int i=0; i<itemArr.length(); i++) {
				Object obj1 = itemArr.get(i);
				if(obj1 instanceof String) {
					list.add((String)obj1);
				} else if(obj1 instanceof JSONObject){//subcategory without items
					JSONObject subCatObj = (JSONObject)obj1;
					Iterator<String> ite =subCatObj.keys();
					while (ite.hasNext()) {
						list.add(ite.next());
					}
				}
			}
		} else if (resultObj instanceof JSONObject){ //only one sub category is available
			JSONObject subcatItemObj = (JSONObject)resultObj;
			Iterator<String> ite =subcatItemObj.keys();
			while (ite.hasNext()) {
				list.add(ite.next());
			}
		} else if (resultObj instanceof String){ //single item
			if(!((String)resultObj).isEmpty()) {
				list.add((String)resultObj);
			}
		}
	}

	/**
	 * Maps each group to its technicians from "group,technician" lines; a line without exactly two
	 * fields records the group with an empty technician. One technician stays a String and more
	 * become a JSONArray, e.g. "L2,t1" and "L2,t2" give {L2:[t1,t2]}.
	 */
	private JSONObject parseGroupTechTree(String grpTechStr) {
			JSONObject grpTech = new JSONObject();
		try{
			String[] grpTechArr = grpTechStr.split("\n");
			for (int i=0; i<grpTechArr.length;i++){
				String[] eachArr = grpTechArr[i].split(",");
				String grpName = eachArr[0];
				if(!grpList.contains(grpName)){
					grpList.add(grpName);
				}
				String techName ="";
				if (eachArr.length==2){
					techName=eachArr[1];
				}
				grpTech.accumulate(grpName, techName);
			}
		} catch(Exception e) {
			System.out.println("Exception while parsing group tech tree:"+e);
			e.printStackTrace();
		}
		return grpTech;
	}


	/**
	 * Feed errors are ignored, so all fields keep their previous values.
	 */
	public void errorOccured(RssEvent rssEvent)
    {
    }

    /**
     * Returns a new empty table on every call.
     */
    public Hashtable getHash() {
            return new Hashtable();
    }


}
