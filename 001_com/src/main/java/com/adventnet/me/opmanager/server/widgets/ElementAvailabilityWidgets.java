package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Availability widget of one element (the MOID of the widget's WidgetMOIDDetails row): the share
 * of the period it was up, down and so on, as [name, percent] pairs. Subclasses pick other kinds
 * of elements (services, URLs) through setAllElements.
 */
public class ElementAvailabilityWidgets extends DefaultWidgetDataSource {

    protected AvailRepGenerator availRepGen = AvailRepGenerator.getInstance();

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse toRet = new WidgetResponse();
        toRet.forward = "elementAvailability";
        try {
            Row idRow = DataAccess.get("WidgetMOIDDetails", new Criteria(new Column("WidgetMOIDDetails", "ID"), params.reportID, 0)).getRow("WidgetMOIDDetails");
            if (idRow == null) {
                throw new DataNotFoundException("Element not selected to show data.");
            }
            long moId = Long.parseLong(idRow.get("MOID").toString());
            TimeObject tObj = availRepGen.constructTimeQuery(params);
            if (params.time != null && params.time.timeWindow && "ElementAvailabilityDaily".equals(tObj.tableName)) {
                tObj = availRepGen.changeDailyToHourlyTable(tObj);
            }
            Properties availProps = availRepGen.getAvailData(moId, tObj);
            List dataList = new ArrayList();
            for (Iterator it = availProps.keySet().iterator(); it.hasNext();) {
                String key = (String) it.next();
                dataList.add(new String[]{NmsUtil.GetString(key), String.valueOf(Math.round(Float.parseFloat(availProps.get(key).toString())))});
            }
            toRet.reportData = dataList;
            if (params.request != null) {
                params.request.setAttribute("availProps", availProps);
            }
        } catch (DataNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new DataNotFoundException(e);
        }
        return toRet;
    }

    /** Puts the elements the widget can show (the devices, or the user's devices) in the request. */
    protected void setAllElements(HttpServletRequest request) {
        String userName = WidgetUtil.getUserNameIfCustomer(request);
        if (userName != null) {
            request.setAttribute("devices", OpManagerDBUtil.getInstance().getAllDevicesAndID(userName));
        } else {
            request.setAttribute("devices", OpManagerDBUtil.getInstance().getAllDevicesAndID());
        }
        request.setAttribute("availRepConstant", 24);
    }

    @Override
    public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        setAllElements(request);
        try {
            WidgetUtil.setMoIDInRequest(widgetAssocID, request);
            WidgetUtil.setTimeRangeInRequest(DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID)), request);
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
        return "editElementAvail";
    }

    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            DataObject widgetDO = WidgetUtil.getDeviceSpecificDO(widgetAssocID);
            WidgetUtil.setTimeRangeInDO(widgetDO, request);
            WidgetUtil.setMoIDInDO(widgetDO, widgetAssocID, Long.valueOf(request.getParameter("deviceID")));
            DataAccess.update(widgetDO);
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }

    @Override
    public boolean checkUserAccess(Long widgetAssocID, String userName) {
        return WidgetUtil.isMOIDAccessible(widgetAssocID, userName);
    }
}
