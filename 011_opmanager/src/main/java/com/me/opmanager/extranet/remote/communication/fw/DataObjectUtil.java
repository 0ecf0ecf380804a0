package com.me.opmanager.extranet.remote.communication.fw;

import org.w3c.dom.Element;

/**
 * Wraps data to be sent between the Central server and its probes in a DataObject.
 */
public class DataObjectUtil {

	/**
	 * An XML element is carried as element data; anything else (a persistence DataObject, a map,
	 * properties, ...) as object data.
	 */
	public static DataObject getDataObject(Object data) {
		DataObject dataObject = new DataObject();
		if (data instanceof Element) {
			dataObject.setElementData((Element) data);
		} else {
			dataObject.setObjectData(data);
		}
		return dataObject;
	}
}
