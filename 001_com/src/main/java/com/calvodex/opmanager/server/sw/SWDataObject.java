/*
 * Package-private holder for one module's name, query lists, default properties and two data maps,
 * both of which start empty.
 */
package com.calvodex.opmanager.server.sw;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SWDataObject{

    String moduleName;

    List<String> query;

    List<String> opmQuery;
    
    Map<String,Object> defaultProps;

   Map<String,Object> swData=new HashMap<String,Object>();
   
   Map<String,Object> opmData = new HashMap<String,Object>();
    
    
}
