/*
 * Contract that each widget data source fulfils: build the widget's data, show and save its edit
 * form, attach the widget to a context, and check whether a user may see it. The edit form works
 * as a pair: showEdit prepares the request and names the page, and saveEdit stores what the form
 * posts.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.persistence.DataObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface WidgetDataSource {
	public WidgetResponse generateWidget(WidgetParams params)
			throws DataNotFoundException;

	public String showEdit(Long widgetAssocID, HttpServletRequest request,
			HttpServletResponse response) throws WidgetException;

	/**
	 * Puts the edit form's page and values in widgetResponse; by default the page showEdit names
	 * with the values it sets on the request.
	 */
	public default EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request,
			HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
		widgetResponse.setPage(showEdit(widgetAssocID, request, response));
		// Every request attribute is copied, including any set before this call, not only those
		// that showEdit added.
		for (java.util.Enumeration names = request.getAttributeNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			widgetResponse.setResponse(name, request.getAttribute(name));
		}
		return widgetResponse;
	}

	public void saveEdit(Long widgetAssocID, HttpServletRequest request,
			HttpServletResponse response) throws WidgetException;

	public void associateWidget(Object context, Long widgetAssocID,
			DataObject optionalParamsDO) throws WidgetException;

	public boolean checkUserAccess(Long widgetAssocID, String userName);
}
