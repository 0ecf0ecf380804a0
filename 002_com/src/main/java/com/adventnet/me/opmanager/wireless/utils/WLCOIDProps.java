package com.adventnet.me.opmanager.wireless.utils;

/**
 * One OID of a wireless template: the OID polled, the property (column) its value is stored under,
 * how its value is converted, whether an empty value is allowed and, for status polling, the values
 * that mean the device is up.
 */
public class WLCOIDProps {

	private String oid;
	private String propertyName;
	private String instanceConvert;
	private String nullable;
	private String upValues;

	public WLCOIDProps(String oid, String propertyName, String instanceConvert, String nullable, String upValues) {
		this.oid = oid;
		this.propertyName = propertyName;
		this.instanceConvert = (instanceConvert == null || instanceConvert.trim().isEmpty()) ? null : instanceConvert;
		this.nullable = (nullable == null || nullable.trim().isEmpty()) ? "true" : nullable;
		this.upValues = upValues;
	}

	public String getOID() {
		return oid;
	}

	public String getPropertyName() {
		return propertyName;
	}

	/**
	 * @return the conversion type, or null when the value is stored as read
	 */
	public String getInstanceConvert() {
		return instanceConvert;
	}

	/**
	 * @return "true" or "false"
	 */
	public String getNullable() {
		return nullable;
	}

	/**
	 * @return comma separated values meaning up, surrounded by commas (",1,")
	 */
	public String getUpValues() {
		return upValues;
	}

	@Override
	public String toString() {
		return propertyName + "=" + oid;
	}
}
