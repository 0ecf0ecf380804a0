/*
 * Feeds a business-view widget by finding the map linked to the widget's report id and counting
 * the devices placed on it. The map name, label with count, zoom and legend go into one map for
 * the "BusinessView" page. The response is an instance field, so every call to generateWidget on
 * one instance fills and returns that same object. showEdit and saveEdit leave form handling to
 * WidgetUtil, and saveEdit also updates the legend view.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BusinessView extends DefaultWidgetDataSource
{
  WidgetResponse response = new WidgetResponse();

  public WidgetResponse generateWidget(WidgetParams params)
    throws DataNotFoundException
  {
    ResultSet rs = null;
    PreparedStatement ps = null;
    try
    {
      String dbType = PureServerUtils.getDatabaseName();
      String query = "";
      String mapName = params.bview;
      String displayName = null;
      if (dbType.equals("MSSQL"))
      {
        // Report id leads to ReportDefaultBV.BVNAME, then to the ManagedObject with that name. Its
        // trimmed DISPLAYNAME matches MapDB.LABEL, which yields the map's NAME. The RIGHT JOIN
        // keeps the map even with no symbols, and the count covers only symbols that are
        // OpManagerObject rows. The MSSQL text differs only in using LTRIM(RTRIM()) for trimming.
        query = "select count(OpManagerObject.NAME),MapDetails.NAME,MapDetails.DISPLAYNAME,bv.ZOOM from MapSymbol right join (select MapDB.NAME as NAME,MapDB.LABEL as DISPLAYNAME from MapDB inner join ManagedObject on LTRIM(RTRIM(ManagedObject.DISPLAYNAME))=MapDB.LABEL inner join ReportDefaultBV on ReportDefaultBV.BVNAME=ManagedObject.NAME and ReportDefaultBV.REPORTID=? ) as MapDetails on MapDetails.NAME=MapSymbol.MAPNAME left join BVIEWZOOM  bv on bv.ASSOCIATIONID=? left join OpManagerObject on OpManagerObject.NAME=MapSymbol.NAME group by MapDetails.name, MapDetails.DISPLAYNAME , bv.ZOOM";
      }
      else
      {
        query = "select count(OpManagerObject.NAME),MapDetails.NAME,MapDetails.DISPLAYNAME,bv.ZOOM from MapSymbol right join (select MapDB.NAME as NAME,MapDB.LABEL as DISPLAYNAME from MapDB inner join ManagedObject on TRIM(ManagedObject.DISPLAYNAME)=MapDB.LABEL inner join ReportDefaultBV on ReportDefaultBV.BVNAME=ManagedObject.NAME and ReportDefaultBV.REPORTID=? ) as MapDetails on MapDetails.NAME=MapSymbol.MAPNAME left join BVIEWZOOM  bv on bv.ASSOCIATIONID=? left join OpManagerObject on OpManagerObject.NAME=MapSymbol.NAME group by MapDetails.name, MapDetails.DISPLAYNAME , bv.ZOOM";
      }
      NmsUtil.relapi.getConnectionPool();
      ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
      // Both placeholders take the report id: the first filters ReportDefaultBV.REPORTID and the
      // second matches BVIEWZOOM.ASSOCIATIONID.
      ps.setLong(1, params.reportID.longValue());
      ps.setLong(2, params.reportID.longValue());
      rs = NmsUtil.relapi.executeQuery(ps);
      OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + " Widget Query : \n" + query);
      // Fallback view, kept when the query returns no row.
      response.forward = "sampleBusinessView";
      // Only the first row is read. Later rows, from other linked maps or zoom values, are
      // ignored.
      if (rs.next())
      {
        Map bvDetails = new HashMap();
        bvDetails.put("totalDevices", rs.getString(1));
        bvDetails.put("mapName", rs.getString(2));
        // Label with the device count appended, for example "Core" with 12 devices gives "Core
        // (12)".
        bvDetails.put("displayName", rs.getString(3) + " (" + rs.getString(1) + ")");
        bvDetails.put("bvLegend", WidgetUtil.getLegendViewForBVWidget(params.reportID.longValue()));
        bvDetails.put("widgetZoom", rs.getString(4));
        response.reportData = bvDetails;
        // reportData and additionalRespData hold the same map, so the "type" entry added next
        // appears in both.
        response.additionalRespData = bvDetails;
        response.additionalRespData.put("type", "BV");
        response.forward = "BusinessView";
      }
    }
    catch (Exception e)
    {
      // Any failure is printed and swallowed, and the response is returned with whatever had been
      // set before the failure.
      e.printStackTrace();
    }
    finally
    {
      try
      {
        if (rs != null)
          rs.close();
        if (ps != null)
          ps.close();
      }
      catch (Exception ignored)
      {
      }
    }
    return response;
  }

  public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response)
    throws WidgetException
  {
    try
    {
      WidgetUtil.setValuesInRequest(widgetAssocID, request);
      return "editBusiness";
    }
    catch (DataAccessException e)
    {
      throw new WidgetException(e);
    }
  }

  public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response)
    throws WidgetException
  {
    try
    {
      DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
      WidgetUtil.setValuesinDO(toUpdate, request);

      DataAccess.update(toUpdate);
      // Runs after the DataObject update, so the legend change follows a successful save.
      WidgetUtil.updateBVLegendView(request);
    }
    catch (DataAccessException e)
    {
      throw new WidgetException(e);
    }
  }
}
