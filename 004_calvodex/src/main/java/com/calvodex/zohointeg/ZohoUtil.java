/*
 * Links a product user ID to an external account by storing its email and an IAM auth token in the
 * ZACCOUNTS table, and reads that link back. The two genAuth methods check input, refuse an email
 * already linked to another user, get a token from genAuthToken, then insert a row (mapUserToZoho)
 * or rewrite the existing one (updateProductUserToZoho). They return a Properties with "result"
 * set to "success" or "failure", a localized "resultMsg" and, on success only, "authToken". The
 * read side looks rows up by USERID, and setZAuthTokenOfUserInSession copies the stored token into
 * the HTTP session.
 */
package com.calvodex.zohointeg;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.pulse.pulseapi.iamapi.ZohoIAMAPI;
import com.zoho.pulse.pulseapi.iamapi.ZohoIAMAPIInterface;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class ZohoUtil {

    /**
     * Each failed check picks its own message key, so the caller can tell blank input, an email
     * taken by another user, token failure and a failed insert apart.
     */
    public static Properties genAuthAndMapUser(String zEmailId, String zPassword, String productUserId){
        Properties resultProp = new Properties();
        String res = "failure";
        String resMsg = "";
        if(zEmailId != null && !zEmailId.equals("") && zPassword != null && !zPassword.equals("") && productUserId != null && !productUserId.equals("")){
            if(!checkIfEmailExistsAlready(zEmailId,productUserId)){
                String authToken = genAuthToken(zEmailId, zPassword);
                if (authToken != null && !authToken.equals("")) {
                    try {
                        // A non-numeric user ID throws NumberFormatException here, which is caught
                        // below and reported as a mapping error, not as bad input.
                        Long userIdLong = Long.parseLong(productUserId);
                        if(mapUserToZoho(zEmailId,authToken,userIdLong)){
                            res = "success";
                            resMsg = NmsUtil.GetString("webclient.zaccount.usermapping.success");
                            resultProp.put("authToken",authToken);
                        }
                        else{
                            resMsg = NmsUtil.GetString("webclient.zaccount.usermapping.mappingerror");
                        }
                    } catch (Exception ex) {
                        OpManagerLogger.printErr(2, "Exception while mapping user ", ex);
                        resMsg = NmsUtil.GetString("webclient.zaccount.usermapping.mappingerror");
                    }
                }
                else{
                    resMsg = NmsUtil.GetString("webclient.zaccount.usermapping.authtokenerror");
                }
            }
            else{
                resMsg = NmsUtil.GetString("webclient.zaccount.usermapping.emailerror");
            }

        }
        else{
            resMsg = NmsUtil.GetString("webclient.zaccount.usermapping.nullcolumnerror");
        }
        resultProp.put("result",res);
        resultProp.put("resultMsg",resMsg);
        return resultProp;
    }

    /**
     * Same checks and result shape as genAuthAndMapUser, but it rewrites the user's existing row,
     * so a row for this user must already exist or the update fails.
     */
    public static Properties genAuthAndUpdateUser(String zEmailId, String zPassword, String productUserId){
        Properties resultProp = new Properties();
        String res = "failure";
        String resMsg = "";
        if(zEmailId != null && !zEmailId.equals("") && zPassword != null && !zPassword.equals("") && productUserId != null && !productUserId.equals("")){
            if(!checkIfEmailExistsAlready(zEmailId,productUserId)){
                String authToken = genAuthToken(zEmailId, zPassword);
                if (authToken != null && !authToken.equals("")) {
                    if(updateProductUserToZoho(zEmailId,authToken, productUserId)){
                        res = "success";
                        resMsg = NmsUtil.GetString("webclient.zaccount.usermapping.success");
                        resultProp.put("authToken",authToken);
                    }
                    else{
                        resMsg = NmsUtil.GetString("webclient.zaccount.usermapping.mappingerror");
                    }
                }
                else{
                    resMsg = NmsUtil.GetString("webclient.zaccount.usermapping.authtokenerror");
                }
            }
            else{
                resMsg = NmsUtil.GetString("webclient.zaccount.usermapping.emailerror");
            }

        }
        else{
            resMsg = NmsUtil.GetString("webclient.zaccount.usermapping.nullcolumnerror");
        }
        resultProp.put("result",res);
        resultProp.put("resultMsg",resMsg);
        return resultProp;
    }

    /**
     * Returns "" for blank input, for any exception, or when the response contains "RESULT=FALSE";
     * it may return whatever the API gives, including null, so callers test for both null and "".
     */
    public static String genAuthToken(String emailId, String password){
        String authToken= "";
        if(emailId != null && !emailId.equals("") && password != null && !password.equals("")){
            try {
                ZohoIAMAPIInterface iamAPI = new ZohoIAMAPI();
                // Only the email is URL-encoded; the password and the service scope string are
                // passed as given.
                authToken = iamAPI.generateAuthToken(URLEncoder.encode(emailId), password, "ZohoPulseConnect/pulseapi");
                // A failed login comes back as text, not an exception, so a non-empty response
                // still has to be checked for the failure marker.
                if(authToken != null && !authToken.equals("") && authToken.indexOf("RESULT=FALSE") > -1){
                    OpManagerLogger.printLog(1,"authToken: "+authToken);
                    authToken = "";
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(2, "Exception while getting authtoken ", ex);
            }
        }
        return authToken;
    }

    /**
     * Inserts a new row, so it does not replace an existing mapping for the same user; any
     * exception from the insert returns false.
     */
    public static boolean mapUserToZoho(String zEmailId, String authToken, Long productUserId){
        try {
            Row customRow = new Row("ZACCOUNTS");
            customRow.set("USERID", productUserId);

            customRow.set("ZEMAIL", zEmailId);
            customRow.set("ZAUTHTOKEN", authToken);

            DataObject doo = DataAccess.constructDataObject();
            doo.addRow(customRow);
            DataAccess.add(doo);
            return true;
        } catch (Exception ex) {
            OpManagerLogger.printErr(2, "Exception while mapping user ", ex);
        }
        return false;
    }

    /**
     * Takes the user ID as a string for the criteria; any exception, including one from a missing
     * row, is logged and returns false.
     */
    public static boolean updateProductUserToZoho(String zEmailId, String authToken, String productUserId){
        try {
            //update the user mapping
            Criteria idCriteria = new Criteria(new Column("ZACCOUNTS", "USERID"), productUserId+"", QueryConstants.EQUAL);
            DataObject toBeUpdated = DataAccess.get("ZACCOUNTS", idCriteria);
            Row toBeUpdatedRow = toBeUpdated.getRow("ZACCOUNTS");
            toBeUpdatedRow.set("ZEMAIL",zEmailId);
            toBeUpdatedRow.set("ZAUTHTOKEN",authToken);
            toBeUpdated.updateRow(toBeUpdatedRow);
            DataAccess.update(toBeUpdated);
            return true;
        } catch (Exception ex) {
            OpManagerLogger.printErr(2, "Exception while updating user ", ex);
            return false;
        }
    }

    /**
     * Deletes every ZACCOUNTS row for the user and returns true even if no row matched; false only
     * when the delete throws.
     */
    public static boolean unMapAccount(String productUserId){
        try {
            Criteria criteria = new Criteria(new Column("ZACCOUNTS","USERID"),productUserId+"", QueryConstants.EQUAL);
            DataAccess.delete("ZACCOUNTS",criteria);
            return true;
        } catch (Exception ex) {
            OpManagerLogger.printErr(2, "Exception while removing user mapping ", ex);
        }
        return false;
    }

    /**
     * Returns an empty Properties when the user has no row or the query fails; callers use size()
     * to tell a link exists.
     */
    public static Properties getZAccountOfUser(String productUserId){
        Properties resProp = new Properties();
        SelectQuery sq = new SelectQueryImpl(new Table("ZACCOUNTS"));
        sq.addSelectColumn(new Column("ZACCOUNTS","*"));
        sq.setCriteria(new Criteria(new Column("ZACCOUNTS","USERID"),productUserId+"", QueryConstants.EQUAL));
        try {
            DataObject zDO = DataAccess.get(sq);
            if(!zDO.isEmpty()){
                Iterator<Row> ite =zDO.getRows("ZACCOUNTS");
                // If more than one row matches, each overwrites the same keys, so the last row
                // read wins.
                while(ite.hasNext()){
                    Row execRow = ite.next();
                    resProp.put("zEmail",execRow.get("ZEMAIL"));
                    resProp.put("zAuthToken",execRow.get("ZAUTHTOKEN"));
                    resProp.put("productUserId",execRow.get("USERID"));
                }
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(2, "Exception while getting user details ", ex);
        }
        return resProp;
    }

    /**
     * Yields "" when the user has no mapping, letting callers test one value instead of a missing
     * key.
     */
    public static String getZAuthTokenOfUser(String productUserId){
        String authToken="";
        Properties resProp = getZAccountOfUser(productUserId);
        if(resProp != null && resProp.size() > 0){
            authToken = (String)resProp.get("zAuthToken");
        }

        return authToken;
    }

    /**
     * The session attribute is set only for a non-empty token; with no mapping, any token already
     * in the session is left as it is.
     */
    public static void setZAuthTokenOfUserInSession(String productUserId, HttpServletRequest request){
        String authToken= "";
        Properties resProp = getZAccountOfUser(productUserId);
        if(resProp != null && resProp.size() > 0){
            authToken = (String)resProp.get("zAuthToken");
            if(authToken != null && !authToken.equals("")){
                // getSession() creates a session if the request has none.
                request.getSession().setAttribute("zAuthToken", authToken);
            }
        }
    }

    /**
     * True only when the email is linked to a different user ID. For example, an email stored
     * against USERID 5 gives false for "5" and true for "7", so a user can re-link their own
     * email.
     */
    public static boolean checkIfEmailExistsAlready(String zEmail, String productUserId){
        boolean isExists = false;
        String mappedUserId = "";
        SelectQuery sq = new SelectQueryImpl(new Table("ZACCOUNTS"));
        sq.addSelectColumn(new Column("ZACCOUNTS","*"));
        sq.setCriteria(new Criteria(new Column("ZACCOUNTS","ZEMAIL"),zEmail, QueryConstants.EQUAL, false));
        try {
            DataObject zDO = DataAccess.get(sq);
            if(!zDO.isEmpty()){
                Iterator<Row> ite =zDO.getRows("ZACCOUNTS");
                while(ite.hasNext()){
                    Row execRow = ite.next();
                    Long mappedUserIdLong = (Long)execRow.get("USERID");
                    // Compared as strings, so productUserId must be in plain decimal form, e.g.
                    // "007" never equals "7".
                    mappedUserId = String.valueOf(mappedUserIdLong);
                    if(mappedUserId != null && !mappedUserId.equals("") && !mappedUserId.equals(productUserId)){
                        isExists = true;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            // A failed query leaves isExists false, so the callers go on as if the email were
            // free.
            OpManagerLogger.printErr(2, "Exception while checking if zoho user is already mapped ", ex);
        }

        return isExists;
    }

}
