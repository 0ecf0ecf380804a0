/*
 * Pulls device and user lists from a PRTG server over HTTP and reduces them to plain strings.
 * getDetailsFromPRTG walks every module in PRTGConstants.Modules and hands each one to
 * parseJSONData. parseJSONData builds a form POST through getPostMethod and getServerUrl, sends it
 * with executePostMethod, and parses the JSON reply with getDevicesList or getUsersList. The
 * logger and the lazily created single instance are the only fields, and no request data is kept
 * between calls. checkServerIsRunning is a separate TCP reachability probe that the fetch path
 * does not call.
 */
package com.calvodex.opmanager.server.sw.prtg;

import com.calvodex.opmanager.server.sw.SWMigrationUtil;

import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONArray;
import org.json.JSONObject;

public class PRTGHandler
{
    /**
     * Shared logger taken from the SWMigrationUtil singleton; every error path in this class
     * writes through it.
     */
    private static Logger logger = SWMigrationUtil.getInstance().getLogger();
    private static PRTGHandler handle = null;
    
    /**
     * Creates the single instance on the first call. The method is synchronized, so concurrent
     * first calls cannot build two instances.
     */
    public static synchronized PRTGHandler getInstance()
    {
      if(handle == null)
      {
        synchronized(PRTGHandler.class)
        {
          handle = handle == null? new PRTGHandler() : handle;
        }
      }
      return handle;
    }
    
    private PRTGHandler(){
    }
    
    /**
     * Returns a map from each module's enum name to its list of strings, fetched one module after
     * another. If a module fails, the loop stops and the map holds only the modules fetched before
     * it. The error is logged here and does not reach the caller.
     */
    public Map<String, List> getDetailsFromPRTG(String hostName,String port,String userName,String password)
    {  
      Map<String,List> detailsMap = new HashMap<>();
      try
      {
        for(PRTGConstants.Modules moduleName : PRTGConstants.Modules.values())
        {
          detailsMap.put(moduleName.name(),parseJSONData(moduleName, userName, password, hostName, port));
        }
      }
      catch(Exception ex)
      {
        logger.log(Level.SEVERE, "Error while fetching devices list : ",ex);
      }
        return detailsMap;
    }
    
    /**
     * Sends the request for one module and turns the reply into strings. Credentials are added
     * first by getPostMethod, then module-specific parameters are added before the call. A module
     * matched by neither case returns an empty list. Errors are logged and rethrown, so
     * getDetailsFromPRTG stops at this module.
     */
    public List<String> parseJSONData(PRTGConstants.Modules moduleName, String userName, String password, String hostName, String port) throws Exception
    {
      List<String> dataList = new ArrayList<>();
      String servletName = null;
      String data = null;
      JSONObject jsonObj = null;
      PostMethod method = null;
      try
      {
        switch(moduleName)
        {
          case DEVICES : servletName = PRTGConstants.getServletName(PRTGConstants.Modules.DEVICES.name());            
                         method = getPostMethod(servletName,userName,password,hostName,port);
                         // Asks for the devices table with only the device column, which is the
                         // field getDevicesList reads.
                         method.addParameter("content","devices");
                         method.addParameter("columns","device");
                         data = executePostMethod(method);
                         jsonObj = new JSONObject(data);
                         dataList.addAll(getDevicesList(jsonObj));
                        break;
            
          case USERS :  servletName = PRTGConstants.getServletName(PRTGConstants.Modules.USERS.name());
                        method = getPostMethod(servletName,userName,password,hostName,port);
                        data = executePostMethod(method);
                        jsonObj = new JSONObject(data);
                        dataList.addAll(getUsersList(jsonObj));
                        break;
        }  
        return dataList;
      }
      catch(Exception ex)
      {
        logger.log(Level.SEVERE, "Error while executing modulewise data : ");
        throw ex;
      }
    }
    
    /**
     * this method will execute post method & return response
     * @param method object of post method
     * @return response of post method
     */
    private static String executePostMethod(PostMethod method)
	{
	  // The method's own host configuration is used, so host and port come from the URL the method
	  // was built with.
	  HostConfiguration hostConfig = method.getHostConfiguration();
          try
          {
            // A new HttpClient is made for each call, so no connection or cookie state is shared
            // between requests.
            HttpClient httpclient = new HttpClient();
            httpclient.executeMethod(hostConfig, method); 
            return method.getResponseBodyAsString();
          } 
          catch (Exception ex) 
	  {
            // Any failure, whether in connecting or in reading the body, is logged and the method
            // returns null instead of a body.
            logger.log(Level.SEVERE, "Error while connecting PRTG Server : ",ex);
          }
	  return null;
	}
    
    private static PostMethod getPostMethod(String servletName,String userName,String password,String hostName,String port)
    {
      // Form-encoded POST. The username and password travel as body parameters, not in the URL
      // query.
      PostMethod method = new PostMethod(getServerUrl(servletName,hostName,port));
      method.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");   
      method.addParameter("username",userName); 
      method.addParameter("password",password);
      return method;
    }
    	
    /**
     * This method return the complete server url
     * @return :String
     *          The complete server url
    */
    private static String getServerUrl(String url, String hostName, String port)
    {
	  try
	  {
        URL serverUrl = new URL("http", hostName, Integer.parseInt(port), url);  			
        return serverUrl.toString();
      }
	  catch(Exception e)
	  {
		e.printStackTrace();
      }
	  return url;
	}
    
    /**
     *  check server is running or not with given hostname and port
     */
    public static boolean checkServerIsRunning(String host,String port)
    {
      Socket socket = null;
		try
                {
                    // Reachable means a TCP connection could be opened. A non-numeric port, an
                    // unknown host or a refused connection all give false.
                    socket = new Socket(host, Integer.parseInt(port));   
                }
                catch(Exception ex)
                {
                   return false ;  
                }
                finally
                {
                  // The probe socket is closed at once. A failure while closing is only printed,
                  // and the result stays true.
                  try
                  {
                      if(socket!=null)
                      {
                        socket.close();   
                      }
                  }
                  catch(Exception ex)
                  {
                    ex.printStackTrace();
                  }
                }
        return true;
    }
    
    private static List<String> getDevicesList(JSONObject jsonObj)
    {
      List<String> list = new ArrayList<>();
      String jsonStr = null;
      String deviceName = null;
      String ipAddress = null;
      boolean checkIpAddr = false;
      try
      {
        // Each element's "device" string may hold a name plus an address in parentheses. The
        // string is split on single whitespace characters.
        JSONArray array = jsonObj.getJSONArray("devices");
        for(int i=0; i < array.length(); i++)
        {
          jsonStr = array.getJSONObject(i).getString("device");
          String[] strArr = jsonStr.split("\\s");
          StringBuilder sb  = new StringBuilder();
          for(int j=0; j<strArr.length; j++ )
          {
          deviceName = strArr[j];
          // Only a token starting with "(" is treated as an address, and its first and last
          // characters are stripped. An IPv4 literal is kept as is. Anything else is resolved
          // through DNS, falling back to the name itself when the lookup fails.
          if(deviceName.startsWith("("))
          {
            deviceName = deviceName.substring(1,deviceName.length() -1);    
            checkIpAddr = isIpAddress(deviceName);
            if(checkIpAddr)
            {
               sb.append(deviceName.trim());
            }
            else
            {
                try
                {
                    ipAddress = InetAddress.getByName(deviceName).getHostAddress();
                }
                catch (UnknownHostException ex)
                {
                    ipAddress = deviceName;
                }
                sb.append(ipAddress.trim());
            }
         }
          if(sb.toString().isEmpty() && j == strArr.length-1)
          {
            sb.append(strArr[0].trim());  
          }
       }
          // One entry per device, in reply order. A parse error stops the loop, and the entries
          // collected so far are returned.
          list.add(sb.toString());  
        }
      }
      catch(Exception ex)
      {
        logger.log(Level.SEVERE, "Error occured while parsing JSON Data : ",ex);
      }
      return list;
    }
    private static List<String> getUsersList(JSONObject jsonObj)
    {
      List<String> list = new ArrayList<>();
      String jsonData = null;
      try
      {
        JSONArray array = jsonObj.getJSONArray("userlist");
        for(int i=0; i<array.length(); i++)
        {
          // Entries whose "isgroup" is "0" are kept by their "name"; every other value is skipped.
          jsonData = array.getJSONObject(i).getString("isgroup");
          if(jsonData.equals("0")) //0 indicates user name param
          {
            jsonData = array.getJSONObject(i).getString("name");
            list.add(jsonData);
          }
        }
      }
      catch(Exception ex)
      {
        logger.log(Level.SEVERE, "Error occured while parsing JSON Data : ", ex);
      }
      return list;
    }
    
    private static boolean isIpAddress (String deviceStr)
    {
      // matches() needs the whole string, not just a part of it, to fit the IPv4 pattern.
      Matcher m1 = PRTGConstants.VALID_IPV4_PATTERN.matcher(deviceStr);
      if (m1.matches())
      {
        return true;
      }
      return false;  
    }
}
