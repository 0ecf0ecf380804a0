/*
 * Narrows the element availability widget to URL monitors. The selectable elements are URLs,
 * limited to a customer's own when the request carries a customer user name. Access is checked
 * against the managed object linked to the widget.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import javax.servlet.http.HttpServletRequest;

public class URLElementAvailabilityWidgets extends ElementAvailabilityWidgets {
	protected void setAllElements(HttpServletRequest request) {
		String userName = WidgetUtil.getUserNameIfCustomer(request);
		if (userName != null) {
			request.setAttribute("devices", OpManagerDBUtil.getInstance()
					.getAllURLs(userName));
		} else {
			request.setAttribute("devices", OpManagerDBUtil.getInstance()
					.getAllURLs());
		}
		request.setAttribute("availRepConstant", 23);
	}

	public boolean checkUserAccess(Long widgetAssocID, String userName) {
		try {
			// The lookup yields the widget's stored MOID. Access is granted when the user-filtered
			// ManagedObject query for that MOID returns a non-null result, and any exception means
			// no access.
			Row idRow = DataAccess.get("WidgetMOIDDetails",
					new Criteria(new Column("WidgetMOIDDetails", "ID"),
							widgetAssocID, QueryConstants.EQUAL)).getRow(
					"WidgetMOIDDetails");
			// A widget without an associated MO is accessible to everyone
			if (idRow == null
					|| OpManagerDBUtil.getInstance().executeQuery(
							"select * from ManagedObject "
									+ OpManagerDBUtil.getInstance()
											.getQueryFilterIfBVUser(
													"ManagedObject.PARENTKEY",
													userName)
									+ " and ManagedObject.MOID="
									+ idRow.get("MOID").toString()) != null) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
