/*
 * Maps account names from AccountDetails to account IDs and records account-to-IP rows. A new row
 * is written when the account's most recent recorded IP address differs from the given one. The
 * class is a lazily created singleton, and getAccountId is static and needs no instance.
 */
package com.calvodex.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class EndUserUtil {
    public static EndUserUtil util = null;
    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public synchronized static EndUserUtil getInstance(){
        if (util == null) {
            util = new EndUserUtil();
        }
        return util;
    }
    
   /**
    * The newest mapping is found by sorting TIME descending and taking a range of one row. A new
    * row is written only when such a row exists and its IPADDRESS differs from ip. An unknown
    * account name returns without writing, and exceptions are printed rather than thrown.
    */
   public void addAccIDVsIpMapping(String accName, String ip) {
       try {
           SelectQuery sq = new SelectQueryImpl(new Table("AccountDetails"));
           sq.addSelectColumn(new Column("AccountDetails", "ACCOUNTID"));
           sq.setCriteria(new Criteria(new Column("AccountDetails", "ACCOUNTNAME"), accName, 0));
           DataObject accDO = DataAccess.get(sq);
           long accID = -1L;
           if (accDO.isEmpty()) {
               return;
           }

           Row accRow = accDO.getRow("AccountDetails");
           accID = ((Long) accRow.get("ACCOUNTID"));


           SelectQuery mappingsq = new SelectQueryImpl(new Table("AccountIDVsIPMapping"));
           mappingsq.addSelectColumn(new Column("AccountIDVsIPMapping", "*"));
           mappingsq.setCriteria(new Criteria(new Column("AccountIDVsIPMapping", "ACCOUNTID"), accID, 0));
           mappingsq.addSortColumn(new SortColumn("AccountIDVsIPMapping", "TIME", false));
           mappingsq.setRange(new Range(0, 1));
           DataObject selMappingDO = DataAccess.get(mappingsq);

           if (!selMappingDO.isEmpty()) {
               Row mappingRow = selMappingDO.getRow("AccountIDVsIPMapping");
               if (!ip.equals((String) mappingRow.get("IPADDRESS"))) {
                   WritableDataObject mappingDO = new WritableDataObject();
                   Row row = new Row("AccountIDVsIPMapping");
                   row.set("ACCOUNTID", accID);
                   row.set("IPADDRESS", ip);
                   row.set("TIME", System.currentTimeMillis());
                   mappingDO.addRow(row);
                   DataAccess.add(mappingDO);
               }
           }

       } catch (Exception e) {
           e.printStackTrace();
       }
       return;
   }
    
    /**
     * Returns -1 when no account matches or the query fails; otherwise it returns the first
     * matching row's ID. The name is bound as a statement parameter.
     */
    public static Long getAccountId(String userName) {
		Long accountId = -1L;
        ResultSet rs = null;
		String accountDetailsQry = "select accountid from accountdetails where accountdetails.accountname=?";
		try {
			PreparedStatement accDetailsQuery = NmsUtil.relapi.getPreparedStatement(accountDetailsQry);
			accDetailsQuery.setString(1, userName);
			rs = NmsUtil.relapi.executeQuery(accDetailsQuery);
			if (rs.next()) {
				accountId = rs.getLong(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
            // Closes the result set on every path; a failure while closing is ignored.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception exc) {
            }
        }
		return accountId;
	}
}
