/*
 * Backs a map widget that embeds a network map page in an iframe and records which of two map
 * types the widget uses. generateWidget and showEdit both look up the widget's GMapWidget row and
 * report type "1" when the linked map is Google_Map.netmap, otherwise "2". saveEdit stores a map
 * choice for a widget, with fixed starting coordinates and zoom.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GoogleMaps extends DefaultWidgetDataSource {

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        Map map = null;
        String defaultMap="2";
        WidgetResponse response = new WidgetResponse();
        // In the standard edition the response comes back empty, with no reportData or forward.
        if(NmsUtil.isOPMStandardEdition)
            return response;
        try {
            map = new HashMap();

            SelectQuery sq = new SelectQueryImpl(new Table("GMapWidget"));
            sq.addSelectColumn(new Column("GMapWidget", "*"));
            // The GMapWidget row is found by the widget's report ID; if there is no row, the type
            // stays at the default "2".
            sq.setCriteria(new Criteria(new Column("GMapWidget", "WIDGETID"), params.reportID, 0));
            DataObject mapObj = DataAccess.get(sq);
            Iterator itr = mapObj.getRows("GMapWidget");
            if (itr.hasNext()) {
                String mapName = APIDBUtil.getInstance().getMapName((Long) mapObj.getFirstRow("GMapWidget").get("MAPID"));
                if (mapName.equalsIgnoreCase("Google_Map.netmap")) {
                    defaultMap = "1";
                }
            }
            map.put("mapType", defaultMap);
            response.reportData = map;
            // The iframe height is half the widget width, so a width of 600 gives a height of 300
            // in both the URL and the attribute. The page is reached through the "CustomHtml"
            // forward.
            params.request.setAttribute("htmltext", "<iframe src=\"/map/MapView.do?viewId=Google_Map.netmap&widgetid=" + params.reportID + "&printerFriendlyView=true&height=" + params.width/2 + "\" height="+ params.width/2 +" width="+ params.width +" scrolling=\"no\" frameborder=\"0\"></iframe>");

            response.forward = "CustomHtml";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Gives the edit form the two map options and the widget's current type. Errors are only
     * printed, so the "editMaps" view is returned even when the lookup fails.
     */
    @Override
    public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        Map maps = null;
        String defaultMap="2";
        try {
            maps = new HashMap();
            maps.put("1", "Google Map");
            maps.put("2", "Zoho Map");
            request.setAttribute("mapList", maps);

            SelectQuery sq = new SelectQueryImpl(new Table("GMapWidget"));
            sq.addSelectColumn(new Column("GMapWidget", "*"));
            sq.setCriteria(new Criteria(new Column("GMapWidget", "WIDGETID"), widgetAssocID, 0));
            DataObject mapObj = DataAccess.get(sq);
            Iterator itr = mapObj.getRows("GMapWidget");
            if (itr.hasNext()) {
                String mapName = APIDBUtil.getInstance().getMapName((Long) mapObj.getFirstRow("GMapWidget").get("MAPID"));
                if (mapName.equalsIgnoreCase("Google_Map.netmap")) {
                    defaultMap = "1";
                }
            }
            request.setAttribute("mapType", defaultMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "editMaps";
    }

    /**
     * Saves only when both widgetID and mapID are non-blank and otherwise returns without writing.
     * Failures from the save are wrapped in a WidgetException.
     */
    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        Properties prop = null;
        try {

            String widgetID = request.getParameter("widgetID");
            if ((widgetID == null) || (widgetID.trim().equals(""))) {
                return;
            }
            String mapID = request.getParameter("mapID");
            if ((mapID == null) || (mapID.trim().equals(""))) {
                return;
            }
            prop = new Properties();
            prop.put("widgetid", widgetID);
            prop.put("mapID", mapID);
            // The latitude, longitude and zoom are fixed literals, so each save resets the map
            // location to these values whatever was stored before.
            prop.put("latitude", "37.4419");
            prop.put("longitude", "-122.1419");
            prop.put("zoom", "13");
            APIDBUtil.getInstance().saveGMapLocation(prop);
        } catch (Exception e) {
            throw new WidgetException(e);
        }

    }
}
