package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.persistence.DataObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Contract for dashboard widgets: build the data, show and save the edit form, link the widget to
 * a context, and decide per-user access.
 */
public interface WidgetDataSource {
	public WidgetResponse generateWidget(WidgetParams params)
			throws DataNotFoundException;

	/**
	 * Returns the name of the edit view to render.
	 */
	public String showEdit(Long widgetAssocID, HttpServletRequest request,
			HttpServletResponse response) throws WidgetException;

	public void saveEdit(Long widgetAssocID, HttpServletRequest request,
			HttpServletResponse response) throws WidgetException;

	public void associateWidget(Object context, Long widgetAssocID,
			DataObject optionalParamsDO) throws WidgetException;

	/**
	 * Returns true if the named user may see the widget with this association ID.
	 */
	public boolean checkUserAccess(Long widgetAssocID, String userName);
}
