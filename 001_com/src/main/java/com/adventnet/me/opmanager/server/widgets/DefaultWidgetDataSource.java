/*
 * Base for widget data sources. Subclasses must build the widget response and inherit defaults for
 * the rest: an edit page named editWidget, save and associate steps that do nothing, and an access
 * check based on the widget's default business view.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class DefaultWidgetDataSource implements WidgetDataSource {

  @Override
  public abstract WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException;

  @Override
  public String showEdit(final Long widgetAssocID, final HttpServletRequest request, final HttpServletResponse response)
      throws WidgetException {
    return "editWidget";
  }

  @Override
  public void saveEdit(final Long widgetAssocID, final HttpServletRequest request, final HttpServletResponse response) throws WidgetException {
  }

  @Override
  public void associateWidget(final Object widgetAssocID,final Long widgetID,final DataObject associationDO)
                                                                                                     throws WidgetException {

  }

  /**
   * Grants access when the widget has no ReportDefaultBV row. Otherwise it grants access when
   * executeQuery returns a non-null result for the query that joins the user's login to the
   * business view whose group name equals the row's BVNAME. Any exception, including a null
   * BVNAME, denies access.
   */
  @Override
  public boolean checkUserAccess(Long widgetAssocID,String userName){
      try{
        final Row bvRow = DataAccess.get("ReportDefaultBV", new Criteria(new Column("ReportDefaultBV", "REPORTID"), widgetAssocID, 0)).getRow("ReportDefaultBV");

        // quotes are doubled so the values cannot break out of the SQL literals
        if(bvRow==null || OpManagerDBUtil.getInstance().executeQuery("Select BusinessViewDetails.NAME from BusinessViewDetails inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME='"+String.valueOf(userName).replace("'", "''")+"' and BusinessViewDetails.GROUPNAME='"+bvRow.get("BVNAME").toString().replace("'", "''")+"'")!=null){
          return true;
        }else{
          return false;
        }
      }
      catch(Exception e){
        return false;
      }
  }
}
