package com.calvodex.opmanager.server;

import com.adventnet.fa.server.ad.ADHandlerForLA;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * Active Directory Thread
 */
class ADEndUser implements Runnable{

    String domainControllerName = "";
    String userName="";
    String password="";
    /**
     * Stays null if registration throws, and that null is then written into every row's AD_ID
     * column.
     */
    Long ad_id=null;

    ADEndUser(String domainControllerName, String userName, String password){
        this.domainControllerName = domainControllerName;
        this.userName=userName;
        this.password=password;
    }
    public void run() {
        try{
            try{
                // Precondition: userName must contain a backslash, otherwise indexOf gives -1,
                // substring throws, and the inner catch leaves userName unsplit and ad_id null;
                // for example "CORP\jdoe" yields domain "CORP" and account "jdoe".
                String domainName = userName.substring(0, userName.indexOf("\\"));
                userName=userName.substring(userName.indexOf("\\") + 1);
                HashMap<Integer, String> devList = new HashMap<Integer, String>();
                devList.put(3, "EndUserMonitoring");
                ad_id = ADHandlerForLA.addNewAD(domainControllerName, domainName, userName, password, devList, false,null);
            }catch(Exception e1){
                e1.printStackTrace();
            }
            File file = new File(PureUtils.rootDir + "users" + File.separator + "EndUsers");
            if(!file.exists()){
                file.mkdirs();
            }
            // Still runs when registration failed, because the inner catch only prints that error.
            List accountList = ADUserHandler.getInstance().importUser(domainControllerName,userName, password);
            if(!accountList.isEmpty()){
                int i = 1;
                DataObject accountDO = new WritableDataObject();
                for(Object account : accountList){
                    Properties accountProp = (Properties)account;
                    Row row = new Row("AccountDetails");
                    row.set("ACCOUNTNAME", accountProp.getProperty("sAMAccountName"));
                    row.set("DISPLAYNAME",accountProp.getProperty("cn"));
                    row.set("EMPLOYEEID", accountProp.getProperty("employeeID"));
                    row.set("MAILID",accountProp.getProperty("mail"));
                    row.set("MOBILE", accountProp.getProperty("mobile"));
                    row.set("TELEPHONE",accountProp.getProperty("telephoneNumber"));
                    row.set("DESIGNATION", accountProp.getProperty("title"));
                    row.set("DEPARTMENT",accountProp.getProperty("department"));
                    row.set("COMPANY", accountProp.getProperty("company"));
                    row.set("STREET",accountProp.getProperty("streetAddress"));
                    row.set("LOCATION", accountProp.getProperty("L"));
                    row.set("STATE",accountProp.getProperty("st"));
                    row.set("COUNTRY",accountProp.getProperty("co"));
                    row.set("POSTALCODE", accountProp.getProperty("postalCode"));
                    // Built from the account name, so "jdoe" gives "/users/EndUsers/jdoe.jpeg";
                    // IMAGE keeps this path only when that file exists under rootDir, otherwise
                    // "NONE".
                    String img= "/users/EndUsers/" + accountProp.getProperty("sAMAccountName") + ".jpeg";
                    if(new File(PureUtils.rootDir+img).exists()){
                        row.set("IMAGE", img);
                    }else{
                        row.set("IMAGE", "NONE");
                    }
                    row.set("TYPE", "AD");
                    row.set("AD_ID",ad_id);
                    accountDO.addRow(row);
                }
                if(!accountDO.isEmpty()){
                    DataAccess.add(accountDO);
                }
            }
        }
        catch (Exception ex) {
            // A failure in folder creation, the import or the insert ends the thread after
            // printing, and no rows are added.
            ex.printStackTrace();
        }
    }
}
