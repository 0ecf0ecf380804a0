/*
 * Shows the user-defined links tied to one device, with device fields filled into each link URL.
 * generateWidget finds the device through WidgetUtil.getMO, checks the customer site in the SP
 * edition, and calls showCustomLinks. showCustomLinks sets source, displayName and Links as
 * request attributes, which generateWidget then copies into the response. showEdit lists devices
 * to choose from, limited to a customer's own devices for a customer request, and saveEdit stores
 * the chosen device id.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.apminteg.CustomerSiteHandler;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CustomLinks extends DefaultWidgetDataSource{
  @Override
  public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
    WidgetResponse response = new WidgetResponse();
    try {
      final Properties prop = WidgetUtil.getMO(params);
      // A device outside the selected customer site throws inside the try, so the catch wraps it
      // in a second DataNotFoundException.
      if(IT360Util.isSPEdition && !CustomerSiteHandler.isObjectUnderSelectedCustomerSite(prop.getProperty("source"))){
        throw new DataNotFoundException();
      }
      showCustomLinks(params,prop);
        response.additionalRespData = new HashMap();
        response.additionalRespData.put("source", params.request.getAttribute("source"));
        response.additionalRespData.put("displayName", params.request.getAttribute("displayName"));
        response.additionalRespData.put("type","Device");
    }
    catch (Exception e) {
      throw new DataNotFoundException(e);
    }
    // Links is set only when the device has at least one link, so reportData is null for a device
    // with none unless the attribute was set earlier on the same request.
    response.reportData = params.request.getAttribute("Links");
    response.forward = "CustomLinks";
    return response;
 }

  @Override
  public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response)throws WidgetException{
   try {
      String userName = WidgetUtil.getUserNameIfCustomer(request);
      if(userName != null){
        request.setAttribute("devices", OpManagerDBUtil.getInstance().getAllDevicesAndID(userName));
      }else{
        request.setAttribute("devices", OpManagerDBUtil.getInstance().getAllDevicesAndID());
      }
     WidgetUtil.setMoIDInRequest(widgetAssocID,request);
      return "editMonPolVal";
   }
   catch (Exception e) {
     throw new WidgetException(e);
   }
 }

 @Override
 public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response)throws WidgetException{
   try {
     final DataObject widgetDO=(DataObject)WidgetUtil.getDeviceSpecificDO(widgetAssocID);
     request.setAttribute("devices", OpManagerDBUtil.getInstance().getAllDevicesAndID());
     WidgetUtil.setMoIDInDO(widgetDO, widgetAssocID,new Long(request.getParameter("deviceID")));
     DataAccess.update(widgetDO);
   }
   catch (final DataAccessException e) {
     throw new WidgetException(e);
   }
 }
 
 @Override
 public boolean checkUserAccess(Long widgetAssocID,String userName){
	 return WidgetUtil.isMOIDAccessible(widgetAssocID,userName);
 }
 
  /**
   * Loads the CustomLinks rows joined to CLAssociation for the device's moID and fills each URL's
   * $name, $displayName, $ipAddress, $type and $category with the device's DNS name, display name,
   * IP address, type and category.
   */
  private void showCustomLinks(WidgetParams params,Properties data) throws WidgetException{
    try{
    	Long moid = (Long)data.get("moID");
        String source = data.getProperty("source");
        String displayName = data.getProperty("displayName");
        OpManagerObject obj = null;
        
        // If the lookup fails, the exception is printed and obj stays null. When links exist, the
        // replacements then fail and the outer catch wraps the error in WidgetException.
        try{
            obj = (OpManagerObject) NmsWrapperUtil.getTopoAPI().getByName(source);
        }catch(Exception e){
            e.printStackTrace();
        } 
        params.request.setAttribute("source",source);
        params.request.setAttribute("displayName",displayName);
        Hashtable linkDetails = new Hashtable();
        Vector linkVec = new Vector();

        SelectQuery customLinksQuery = new SelectQueryImpl(new Table("CustomLinks"));
        customLinksQuery.addSelectColumn(new Column("CustomLinks","*"));
        customLinksQuery.addSelectColumn(new Column("CLAssociation","*"));
        // The MOID condition appears in both the join and the where criteria, so only links tied
        // to this device come back.
        customLinksQuery.addJoin(new Join("CustomLinks","CLAssociation",new Criteria(new Column("CustomLinks","LINKID"),new Column("CLAssociation","LINKID"),0).and(new Criteria(new Column("CLAssociation","MOID"),moid,0)),1));
        Criteria linkCriteria = new Criteria(new Column("CLAssociation","MOID"),moid,0);
        customLinksQuery.setCriteria(linkCriteria);

        DataObject dObj = DataAccess.get(customLinksQuery);
        if(!dObj.isEmpty()){
          Iterator rows=  dObj.getRows("CustomLinks");
          while(rows.hasNext()){
            Row row=(Row)rows.next();
            String linkName=(String)row.get("NAME");
            String url = (String)row.get("URL");
            // Each pattern escapes the dollar sign so it matches literally. For example, with DNS
            // name router1, the text $name/status becomes router1/status.
            url = findAndReplaceAll(url,"\\$name",obj.getDnsName());
            url = findAndReplaceAll(url,"\\$displayName",obj.getDisplayName());
            url = findAndReplaceAll(url,"\\$ipAddress",obj.getIpAddress());
            url = findAndReplaceAll(url,"\\$type",obj.getType());
            url = findAndReplaceAll(url,"\\$category",obj.getCategory());

            // One Hashtable is reused for every row. Adding a clone gives each list entry its own
            // copy; adding linkDetails itself would make every entry show the last link.
            linkDetails.put("linkName",linkName);
            linkDetails.put("url",url);
            linkVec.add(linkDetails.clone());
          }
          params.request.setAttribute("Links",linkVec);
        }
    }
   catch (Exception e) {
     throw new WidgetException(e);
  }
  }

  /**
   * Compiles find as a regular expression on each call and replaces every match in source.
   */
  private String findAndReplaceAll(String source, String find, String replace){
    Pattern pattern=Pattern.compile(find);
    return pattern.matcher(source).replaceAll(replace);
  }
}
