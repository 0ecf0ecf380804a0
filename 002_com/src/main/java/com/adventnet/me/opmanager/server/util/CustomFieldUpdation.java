/*
 * Keeps a table's columns in step with a table definition received through NOCServerCommAPI under
 * module and notification ID 19. populateDatadictXml sends a one-element XML message that names a
 * table and this server's region ID. setRequest handles a DataObject delivered for module 19 by
 * comparing its TableDefinition with the local one and adding the columns the local table lacks.
 * The singleton registers itself as a listener when it is first created.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CustomFieldUpdation  implements ModuleListener {
    
    private static CustomFieldUpdation cfUpdate=null;
    
    private CustomFieldUpdation(){
	try {
	    NOCServerCommAPI.getInstance().registerForNotification(19,this);
	} 
	catch(Exception exp) {
	    log("Error while registering for response for : DATADICTIONARY", exp);
	}
        
    }

    /**
     * Synchronized so that concurrent first calls create, and so register, only one instance.
     */
    public static synchronized CustomFieldUpdation getInstance() {
        if(cfUpdate==null) {
            cfUpdate = new CustomFieldUpdation();
        }
        return cfUpdate;
    }
    
    public void populateDatadictXml(String tableName) {

	Document doc =XmlParseUtil.createNewDocument();

	Element root =doc.createElement("Datadictionarychanges");
	root.setAttribute("regionID", NOCServerCommAPI.getInstance().getRegionID());

	doc.appendChild(root);

	Element request =doc.createElement("Element");
	request.setAttribute("Datadictionarychanges","true");
	request.setAttribute("TableName",tableName);
	request.setAttribute("warmstart","false");
	request.setAttribute("notificationType",String.valueOf(19));

	root.appendChild(request);
	DataObject   dataObject =DataObjectUtil.getDataObject(root);	
	NOCServerCommAPI.getInstance().sendData(dataObject,19,0);

    }
        
    @Override
    public int getModuleID() {
	return(19);
    }
  
    @Override
    public void setRequest(DataObject dataObject) {
	
	if(dataObject==null) {
	    return;
	}	
	try {

	    // The local definition is looked up by the tableName user property; the received one is
	    // the object data, cast to TableDefinition.
	    Properties p = dataObject.getUserProperties();
	    String table = p.getProperty("tableName");
	    TableDefinition tabDefProbe = MetaDataUtil.getTableDefinitionByName(table);

	    TableDefinition tabDef = (TableDefinition) dataObject.getObjectData();

	    MetaDataUtil.getModuleNameOfTable(table);
	    List colProbe = tabDefProbe.getColumnNames();				
	    List col = tabDef.getColumnNames();	
	    int i=0;
	    int j=0;
	    // Columns are paired by position, not by name: i and j always advance together. Once the
	    // local list runs out, colProbe.get(j) throws and the received column is added, so with 5
	    // received and 3 local columns, the columns at indexes 3 and 4 are added.
	    while(i<col.size()) {
		ColumnDefinition central = tabDef.getColumnDefinitionByName(col.get(i).toString());
		try{
		    ColumnDefinition probe = tabDefProbe.getColumnDefinitionByName(colProbe.get(j).toString());
		    if(central.matches(probe)){

		    }
		}
		catch(IndexOutOfBoundsException iobExcep){

		    //column not matched,add the new column
		    try {
			String tableName = tabDef.getTableName();
			String columnName = central.getColumnName();
			AlterTableQuery alterQuery = new AlterTableQueryImpl(tableName,columnName,1);
			alterQuery.setColumnName(columnName);
			String dataType = central.getDataType();
			int maxLen = central.getMaxLength();
			central.getDescription();
			// Only DOUBLE keeps its type; every other received data type is added as CHAR with the
			// received maximum length, and each added column allows nulls.
			if(dataType.equals("DOUBLE")) {
			    alterQuery.setDataType("DOUBLE");
			}
			else{
			    alterQuery.setDataType("CHAR");
			    alterQuery.setMaxLength(maxLen);
			}
                        
			alterQuery.setNullable(true);
			DataAccess.alterTable(alterQuery);
		    }
		    catch(Exception ex) {
			// A failed ALTER is printed and the loop moves on to the next column.
			ex.printStackTrace();

		    }

		}
		i++;
		j++;
	    }
	    
	}
	catch(Exception e) {
	    // Failures outside the per-column step, such as a failed cast of the object data, are
	    // logged through the distributed error log.
	    log("Error while populating data for request : DATADICTIONARY", e);
	    
	}
	
    }
    
    public void shutDown() {
    }
    
    private void log(String msg,Exception e) {

	DistributedLogManager.DISTERR.fail(msg, e);
    }
    
}
