/*
 * Lists the devices on the business-view map tied to the widget's report id, one Properties object
 * per device, for the "BusinessViewDevices" view. Each entry carries the display name, status
 * number, status name, status and type image paths, name and type. The map label for the heading
 * is looked up separately from params.bview. showEdit and saveEdit leave form handling to
 * WidgetUtil.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BusinessViewDevices extends DefaultWidgetDataSource
{
  public WidgetResponse generateWidget(WidgetParams params)
    throws DataNotFoundException
  {
    WidgetResponse response = new WidgetResponse();
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      Vector devices = new Vector();

      // The nested selects go from report id to BVNAME, to that object's DISPLAYNAME, to the MapDB
      // label, to the map name. Each "=" subquery must yield at most one row. The vendor LEFT JOIN
      // keeps devices with no vendor row, giving them a null vendor name.
      String query = "select mo1.DISPLAYNAME,mo1.STATUS,mo1.NAME,mo1.TYPE,vd.NAME from MapSymbol ms inner join ManagedObject mo1 on ms.NAME=mo1.NAME inner join OpManagerObject oo ON mo1.NAME=oo.NAME left join VENDORDETAILS vd on oo.VENDORID=vd.VENDORID where ms.MAPNAME=(select NAME from MapDB where MapDB.LABEL = (select DISPLAYNAME from ManagedObject mo,ReportDefaultBV rdv where mo.NAME=rdv.BVNAME and rdv.REPORTID=?)) order by mo1.DISPLAYNAME";

      NmsUtil.relapi.getConnectionPool();
      ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
      ps.setLong(1, params.reportID.longValue());
      rs = NmsUtil.relapi.executeQuery(ps);
      OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + " Widget Query : \n" + ps);

      while (rs.next()) {
         Properties devProps = new Properties();

        devProps.setProperty("displayname", rs.getString(1));
        // The numeric status names both the severity text and the image file, for example status 1
        // gives ".../status1.gif".
        int status = rs.getInt(2);
        String statusName = SeverityInfo.getInstance().getName(status);
        devProps.setProperty("status", statusName);
        devProps.setProperty("statusNum", String.valueOf(status));
        devProps.setProperty("statusStr", statusName);
        devProps.setProperty("statusimage", "/webclient/devices/images/status" + status + ".gif");
        devProps.setProperty("name", rs.getString(3));
        String type = rs.getString(4);
        devProps.setProperty("type", type);
        // The small type icon is chosen from the device type together with the vendor name from
        // the fifth column.
        devProps.setProperty("typeimage", "webclient/common/images/" + OpManagerUtil.getInstance().getTypeSmallIcon(type, rs.getString(5)));
        devices.add(devProps);
      }

      // An empty list raises DataNotFoundException, which the catch below wraps in a second
      // DataNotFoundException like any other failure.
      if (devices.isEmpty()) {
        throw new DataNotFoundException("Empty vector.");
      }
      params.request.setAttribute("devList", devices);
      response.reportData = devices;
      ArrayList values = new ArrayList();
      values.add(params.bview);
      ArrayList<Integer> types = new ArrayList<Integer>();
      types.add(TopoDBUtil.STRING);
      // The map label is found by matching MapSymbol.OBJNAME to params.bview, bound as a string.
      String bvLabel = TopoDBUtil.getInstance().getDataAsString("SELECT LABEL FROM MapSymbol WHERE OBJNAME=?", values, types);
      response.additionalRespData = new HashMap();
      response.additionalRespData.put("mapName", params.bview);
      response.additionalRespData.put("displayName", bvLabel);
      response.additionalRespData.put("type", "BV");
    }
    catch (Exception e) {
      throw new DataNotFoundException(e);
    }
    finally
    {
      // Closes the result set and statement on success and on failure.
      OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
    }

    // Set only after the try completes, because every failure leaves the method by throwing.
    response.forward = "BusinessViewDevices";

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
    }
    catch (DataAccessException e)
    {
      throw new WidgetException(e);
    }
  }
}
