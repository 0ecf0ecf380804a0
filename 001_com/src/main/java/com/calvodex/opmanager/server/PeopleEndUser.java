/*
 * Pulls employee records page by page from an HTTP endpoint and stores them as AccountDetails
 * rows, as a Runnable that can be handed to a thread. Each pass sends a GET with the auth token, a
 * start index and a record limit, parses the first response line as a JSON array, turns each
 * complete record into a row and adds that page's rows through DataAccess. Paging stops on an
 * error record, a null body stream, unparseable JSON, or any exception that reaches the outer
 * catch.
 */
package com.calvodex.opmanager.server;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.util.URIUtil;
import org.json.JSONArray;
import org.json.JSONObject;

class PeopleEndUser implements Runnable{
    /**
     * url is the endpoint queried for every page, and authToken is sent as the authtoken query
     * parameter on each request.
     */
    PeopleEndUser(String url, String authToken){
            this.url = url;
            this.authToken = authToken;
        }
    String url = "";
    String authToken = "";
    
    @Override
    public void run() {
        try{
            HttpMethod method=null;
            // One GetMethod and one HttpClient are reused for all pages; only the query string is
            // replaced before each execute.
            method=new GetMethod(url);
            HttpClient client= new HttpClient();
            NameValuePair paramaters1=new NameValuePair("authtoken",authToken);
            int sIndex = 1;
            // sIndex is a 1-based start offset that grows by 100 after each page (1, 101, 201,
            // ...), in step with the 100 records asked for per request.
            int limit = 100;
            int x = 1;
            boolean exit = false;
            // exit only turns true when a record is incomplete but carries an errorcode key, so
            // the other ways out are the returns below and the outer catch.
            while(!exit){
                NameValuePair paramaters2=new NameValuePair("sIndex",URIUtil.encodeQuery(""+sIndex));
                NameValuePair paramaters3=new NameValuePair("rec_limit",URIUtil.encodeQuery(""+limit));
                NameValuePair paramaters[]={paramaters1,paramaters2, paramaters3};
                method.setQueryString(paramaters);
                client.executeMethod(method);
                InputStream is = method.getResponseBodyAsStream();
                if(is == null){
                    return;
                }
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                // Only the first line of the body is parsed, so the JSON array has to arrive on a
                // single line.
                String response1 = br.readLine();
                JSONArray array = null;
                try{
                    array = new JSONArray(response1);
                }catch(Exception e){
                    e.printStackTrace();
                    // A body that is not a JSON array stops paging, and nothing from this page is
                    // stored.
                    return;
                }
                // A fresh data object per page collects that page's rows, so each page is written
                // with one add.
                DataObject peopleDO = new WritableDataObject();
                for(int i = 0; i < array.length(); ++i){
                    JSONObject obj  = array.getJSONObject(i);
                    // getString throws when a key is missing, so a record must carry all 23 keys,
                    // including ones read but never stored, such as Role or Category.
                    try{
                        String mobile = obj.getString("Mobile");
                        String name = obj.getString("First name");
                        String empID = obj.getString("Employee ID");
                        String photo = obj.getString("Photo");
                        String personalMail = obj.getString("Personal Mail ID");
                        String officeLocation = obj.getString("Office Location");
                        String gender = obj.getString("Gender");
                        String designation = obj.getString("Designation");
                        String employeeStatus = obj.getString("Employee status");
                        String extnNO = obj.getString("Extension Number");
                        String DOB = obj.getString("Actual Date of birth");
                        String fullName = obj.getString("Full Name with Initial");
                        String location = obj.getString("Current Location");
                        String rPhone = obj.getString("Residence phone");
                        String emerG = obj.getString("Emergency Contact Number");
                        String currentAddress = obj.getString("Present address");
                        String department = obj.getString("Department");
                        String citizenship = obj.getString("Citizenship");
                        String permanentAddress = obj.getString("Permanent address");
                        String category = obj.getString("Category");
                        String reportingTo = obj.getString("Reporting To");
                        String role = obj.getString("Role");
                        String mailID = obj.getString("Email ID");
                        // Each complete record becomes one AccountDetails row; PARENTDEPARTMENT is
                        // left null and TYPE is fixed to people for every row written here.
                        Row row = new Row("AccountDetails");
                        row.set("ACCOUNTNAME", name);
                        row.set("DISPLAYNAME", fullName);
                        row.set("EMPLOYEEID", empID);
                        row.set("MAILID", mailID);
                        row.set("MOBILE", mobile);
                        row.set("TELEPHONE", rPhone);
                        row.set("DESIGNATION", designation);
                        row.set("DEPARTMENT", department);
                        row.set("STREET", currentAddress);
                        row.set("LOCATION", location);
                        row.set("IMAGE", photo);
                        row.set("GENDER", gender);
                        row.set("PARENTDEPARTMENT", null);
                        row.set("EXTENSIONNUMBER", extnNO);
                        row.set("CITIZENSHIP", citizenship);
                        row.set("TYPE","people");
                        peopleDO.addRow(row);
                    }catch(Exception e){
                        // an error object in the response ends the paging
                        try{    
                        // The value itself is unused; the lookup only tests for the key, because
                        // getString throws when errorcode is absent and exit then stays false.
                        String errorCode = obj.getString("errorcode");
                        exit = true;
                        }catch(Exception ab){
                            
                        }
                        // Either way the bad record is skipped, and the rest of the page is still
                        // processed.
                        e.printStackTrace();
                    }
                }
                // A page with no usable records writes nothing, but paging goes on unless one of
                // the stop conditions above was met.
                if(!peopleDO.isEmpty())
                    DataAccess.add(peopleDO);
                sIndex = sIndex + 100;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
}
