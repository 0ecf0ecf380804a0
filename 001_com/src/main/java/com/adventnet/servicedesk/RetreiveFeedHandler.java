/*
 * Collects service-desk definitions from a feed into public fields that callers read after
 * processing. processFeed walks the channel's items and acts on each item's guid, matched
 * case-insensitively. Category, priority and technician descriptions are stored as raw text, and
 * the Link item's URL is kept. Two other descriptions hold comma-separated lines and are parsed
 * into JSON trees. parseGroupTechTree also rebuilds grpList, the distinct group names in
 * first-seen order. A field keeps its earlier value when a later feed lacks the matching item.
 */
package com.adventnet.servicedesk;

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
    public String  category ="";
    public String  priority = "";
    public String  technician ="";
    /**
     * Category tree from parseCSITree; null until a CSITree item has been processed.
     */
    public JSONObject csiObj = null;
    /**
     * Group-to-technicians map from parseGroupTechTree; null until a GroupTechTree item has been
     * processed.
     */
    public JSONObject grpTechObj = null;
    public ArrayList grpList = null;
    public URL link=null;

    public void processFeed(RssEvent rssEvent) {
        try {
            ChannelIF channel = rssEvent.getChannel();
            if (channel == null) {
                return;
            }
            Collection itemColl = channel.getItems();
            Iterator itemIter  = null;
            if (itemColl != null) {
                itemIter = itemColl.iterator();
            } else {
                return;
            }
            if (itemIter != null) {
                while (itemIter.hasNext()) {
                    ItemIF item = (ItemIF) itemIter.next();
                    String guid = item.getGuid();
                    // A later item with the same guid overwrites the earlier value; guids not
                    // listed here are ignored.
                    if(guid.equalsIgnoreCase("CategoryDefinitions:GUID")){
                        category  = item.getDescription().toString();
                    }else if(guid.equalsIgnoreCase("PriorityDefinitions:GUID")){
                        priority  = item.getDescription().toString();
                    }else if(guid.equalsIgnoreCase("TechnicianDefinitions:GUID")){
                        technician  = item.getDescription().toString();
                    } else if(guid.equalsIgnoreCase("Link:GUID")){
                        link = item.getLink();
                    } else if(guid.equalsIgnoreCase("CSITree:GUID")){
                        csiObj = parseCSITree(item.getDescription().toString());
                    } else if(guid.equalsIgnoreCase("GroupTechTree:GUID")){
                        grpTechObj = parseGroupTechTree(item.getDescription().toString());
                    }
                }
            } 
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each line reads "category,value[,item]", with literal commas written as &comma;. The result
     * maps each category to an array of objects, each object keyed by value to an array of items.
     * For example, "Hardware,Laptop,X1" and then "Hardware,Laptop,X2" give
     * {"Hardware":[{"Laptop":["X1","X2"]}]}.
     */
    private JSONObject parseCSITree(String csiStr){
        JSONObject csi = new JSONObject();
        try {
            String[] csiArr = csiStr.split("\n");
            JSONObject itemObj = new JSONObject();
            for( int i=0;i<csiArr.length;i++ ){
                // split drops trailing empty strings, so "Hardware,Laptop," has two fields and
                // yields {"Laptop":[""]}, the same as "Hardware,Laptop".
                String[] eachArr = csiArr[i].split(",");
                int len = eachArr.length;
                String catName = replaceCommaChar(eachArr[0]);
                String val = "";
                String itemVal = "";
                boolean flag = false;
                if(len == 2){
                    val = replaceCommaChar(eachArr[1]);
                }else if(len == 3){
                    val = replaceCommaChar(eachArr[1]);
                    itemVal = replaceCommaChar(eachArr[2]);
                }
                // A line with one field, or with more than three, leaves val empty, so an empty
                // object {} is appended to its category.
                if(val.equals("")){
                    itemObj = new JSONObject();
                }else{
                    flag = false;
                    // Looks for an object in the category's array that is already keyed by this
                    // value, so repeated values collect their items in one array instead of adding
                    // a new object.
                    if(csi.has(catName)){
                        JSONArray temp = csi.getJSONArray(catName);
                        for(int k=0;k<temp.length();k++){
                            JSONObject js = temp.getJSONObject(k);
                            if(js.has(val)){
                                itemObj = js;
                                flag = true;
                                break;
                            }
                        }
                        if(flag){
                            // the existing entry is already in the category array
                            itemObj.append(val,itemVal);
                            continue;
                        }else{
                            itemObj = new JSONObject();
                            itemObj.append(val,itemVal);
                        }
                    }else{
                        itemObj = new JSONObject();
                        itemObj.append(val,itemVal);
                    }
                }
                // The key here is the raw first field, while the lookup above uses the decoded
                // name. A category containing &comma; is therefore stored under its encoded form.
                csi.append(eachArr[0],itemObj);
            }
        }catch(Exception e){
            // A failure stops parsing, and the lines parsed so far are still returned.
            e.printStackTrace();
        }
        return csi;
    }

    private JSONObject parseGroupTechTree(String grpTechStr){
        JSONObject grpTech = new JSONObject();
        try {
            String[] grpTechArr = grpTechStr.split("\n");
            // Replaced on every call, so grpList only reflects the most recent group tree.
            grpList = new ArrayList();
            for(int i=0;i<grpTechArr.length;i++){
                String[] eachArr = grpTechArr[i].split(",");
                String grpName = replaceCommaChar(eachArr[0]);
                if(!grpList.contains(grpName)){
                    grpList.add(grpName);
                }
                String techName ="";
                // A line with one field, or with more than two, records an empty technician name
                // for its group.
                if(eachArr.length == 2){
                    techName = replaceCommaChar(eachArr[1]);
                }
                // accumulate keeps a single value as a plain string and turns a repeated key into
                // an array. So "Net,Ann" followed by "Net,Bob" gives {"Net":["Ann","Bob"]}, while
                // a group with one line gives {"Net":"Ann"}.
                grpTech.accumulate(grpName,techName);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return grpTech;
    }

    private String replaceCommaChar(String str){
        // replaceAll reads the first argument as a regex. "&comma;" has no special characters, so
        // it is matched literally.
        return str.replaceAll("&comma;", ",");
    }

    public void errorOccured(RssEvent rssEvent) {
    }

    public Hashtable getHash() {
        return new Hashtable();
    }
}
