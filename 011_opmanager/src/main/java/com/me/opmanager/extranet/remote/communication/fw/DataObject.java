package com.me.opmanager.extranet.remote.communication.fw;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The unit of data exchanged between the Central server and its probes: a serializable object (data
 * type 0) or an XML element (data type 1), the module it is for (notification type), the
 * operation, the probe (region) it comes from or goes to, and user properties.
 */
public class DataObject implements Serializable {

	public static final int OBJECT_DATA = 0;
	public static final int ELEMENT_DATA = 1;

	private int notificationType = -1;
	private int operationType = -1;
	private int dataType = OBJECT_DATA;
	private int dataPriority = 2;
	private transient Element elementData = null;
	private transient Object objectData = null;
	private String regionID = null;
	private Properties userProperties = new Properties();

	public int getNotificationType() {
		return notificationType;
	}

	public void setNotificationType(int notificationType) {
		this.notificationType = notificationType;
	}

	public int getOperationType() {
		return operationType;
	}

	public void setOperationType(int operationType) {
		this.operationType = operationType;
	}

	public int getDataType() {
		return dataType;
	}

	/**
	 * 0 is handed to its module at once; higher values wait their turn behind the probe's other data.
	 */
	public int getDataPriority() {
		return dataPriority;
	}

	public void setDataPriority(int dataPriority) {
		this.dataPriority = dataPriority;
	}

	public Element getElementData() {
		return elementData;
	}

	public void setElementData(Element elementData) {
		this.elementData = elementData;
		this.dataType = ELEMENT_DATA;
	}

	public Object getObjectData() {
		return objectData;
	}

	public void setObjectData(Object objectData) {
		this.objectData = objectData;
		this.dataType = OBJECT_DATA;
	}

	public String getRegionID() {
		return regionID;
	}

	public void setRegionID(String regionID) {
		this.regionID = regionID;
	}

	public Properties getUserProperties() {
		return userProperties;
	}

	public void setUserProperties(Properties userProperties) {
		this.userProperties = userProperties == null ? new Properties() : userProperties;
	}

	/**
	 * The element travels as its XML text, the object data as its own serialized bytes, read back
	 * on the receiving side through the allow-list of ItomUQDeserialization.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		String xml = null;
		if (elementData != null) {
			try {
				StringWriter writer = new StringWriter();
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(elementData), new StreamResult(writer));
				xml = writer.toString();
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
		out.writeObject(xml);
		byte[] bytes = null;
		if (objectData != null) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			try (ObjectOutputStream objectOut = new ObjectOutputStream(buffer)) {
				objectOut.writeObject(objectData);
			}
			bytes = buffer.toByteArray();
		}
		out.writeObject(bytes);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		String xml = (String) in.readObject();
		if (xml != null) {
			try {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
				elementData = doc.getDocumentElement();
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
		byte[] bytes = (byte[]) in.readObject();
		if (bytes != null) {
			objectData = new ItomUQDeserialization().readoldObject(new ByteArrayInputStream(bytes));
		}
	}
}
