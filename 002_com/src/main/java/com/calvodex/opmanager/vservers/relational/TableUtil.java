/*
 * Offers column lookups that do no work. getColumnNames and getColumnKeys return null,
 * getColumnMap returns a fresh empty HashMap for any table name, and init does nothing.
 */
package com.calvodex.opmanager.vservers.relational;

import java.util.HashMap;
import java.util.List;

public class TableUtil {

    HashMap templateTables = new HashMap();

    public TableUtil() {
    }
    
    public void init(){
        
    }
    
    public List getColumnNames(){
        return null;
    }
    
    public List getColumnKeys(){
        return null;
    }
    
    public static HashMap getColumnMap(String tableName){
        HashMap newMap = new HashMap();
        return newMap;
    }
    
}
