/*
 * Shows a block of user-entered text as a widget and lets the user edit it. generateWidget and
 * showEdit read the text stored in CustomHtmlText for the widget id through getHtmlText and pass
 * it through NmsUtil.GetString. saveEdit writes the edited text back to that row, adding the row
 * when it is missing.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CustomHtml extends DefaultWidgetDataSource {
  @Override
  public WidgetResponse generateWidget(final WidgetParams params) throws DataNotFoundException {
    final WidgetResponse response = new WidgetResponse();

    try {
        String htmlText = null;

        // getHtmlText returns the empty string when no row matches, so a widget with no saved
        // text, or with empty saved text, ends in DataNotFoundException and not in a blank widget.
        if("".equals(htmlText = getHtmlText(params.reportID))){
            throw new DataNotFoundException("Empty string.");
        }

        htmlText = NmsUtil.GetString(htmlText);

        // The same text goes to the htmltext request attribute for the CustomHtml page and to
        // reportData for API callers.
        params.request.setAttribute("htmltext",htmlText);
        response.reportData = htmlText;
    }
    catch (final SQLException se) {
      throw new DataNotFoundException(se);
    }
    response.forward = "CustomHtml";
    return response;
  }

  @Override
  public String showEdit(final Long widgetAssocID, final HttpServletRequest request, final HttpServletResponse response) throws WidgetException {
    try {
        request.setAttribute("htmlText", NmsUtil.GetString(getHtmlText(widgetAssocID)));
        return "editCustomHtml";
    }
    catch (final SQLException se) {
      throw new WidgetException(se);
    }
  }

  @Override
  public void saveEdit(final Long widgetAssocID, final HttpServletRequest request, final HttpServletResponse response)
                                                                                                      throws WidgetException{
    try {
      final SelectQuery sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
      sqi.addSelectColumn(new Column("WidgetAssociation","*"));
      sqi.addSelectColumn(new Column("CustomHtmlText","*"));
      sqi.addJoin(new Join("WidgetAssociation","CustomHtmlText",new String[]{"ASSOCIATIONID"},new String[]{"ID"},1));
      sqi.setCriteria(new Criteria(new Column("WidgetAssociation","ASSOCIATIONID"),widgetAssocID, 0));
      final DataObject widgetAssocDO = DataAccess.get(sqi);
      Row widgetAssocRow = widgetAssocDO.getRow("WidgetAssociation");

      widgetAssocDO.updateRow(widgetAssocRow);
      Row customHtmlTextRow = widgetAssocDO.getRow("CustomHtmlText");

      // The query can return the association without a CustomHtmlText row. In that case a new row
      // keyed by the association id is added instead of updated.
      if(customHtmlTextRow != null){
          customHtmlTextRow.set("HTMLTEXT",request.getParameter("htmlText"));
          widgetAssocDO.updateRow(customHtmlTextRow);
      }else{
          customHtmlTextRow = new Row("CustomHtmlText");
          customHtmlTextRow.set("ID", widgetAssocID);
          customHtmlTextRow.set("HTMLTEXT", request.getParameter("htmlText"));
          widgetAssocDO.addRow(customHtmlTextRow);
      }

      // The row changes reach the database only through this single update of the whole
      // DataObject.
      DataAccess.update(widgetAssocDO);
    }
    catch (final DataAccessException dae) {
      throw new WidgetException(dae);
    }
  }

  /**
   * Runs the query on a pooled connection and returns HTMLTEXT from the last row read, or the
   * empty string when no row matches.
   */
  private String getHtmlText(Long WidgetAssociationId) throws SQLException{
      String htmlText="";
      Statement stmt=ConnectionPool.getInstance().getConnection().createStatement();
      String query = "select HTMLTEXT from CustomHtmlText where ID=" + WidgetAssociationId + ";";
      ResultSet rs=stmt.executeQuery(query);
      OpManagerLogger.printLog(4, "CustomHTML Widget Query : " + query);

      while(rs.next()){
        htmlText= rs.getString(1);
      }
      return htmlText;
  }
}
