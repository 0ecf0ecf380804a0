package com.adventnet.oputils;

public final class IPADDRESSMANAGERALERTS
{
	private IPADDRESSMANAGERALERTS(){}

	/**
	* Table Name : IPAddressManagerAlerts
	*/
	public static final String TABLE="IPAddressManagerAlerts";

	/**
	* Constant for DataDictionary class
	*/
	public static final String ALERTID="ALERTID";
	public static final int ALERTID_IDX=1;

	/**
	* Constant for DataDictionary class
	*/
	public static final String RESOURCEID="RESOURCEID";
	public static final int RESOURCEID_IDX=2;

	/**
	* Constant for DataDictionary class
	*/
	public static final String STATUS="STATUS";
	public static final int STATUS_IDX=3;

	/**
	* Constant for DataDictionary class
	*/
	public static final String LASTCHANGETIME="LASTCHANGETIME";
	public static final int LASTCHANGETIME_IDX=4;

	/**
	* Constant for DataDictionary class
	*/
	public static final String TYPE="TYPE";
	public static final int TYPE_IDX=5;

	/**
	* Constant for DataDictionary class
	*/
	public static final String ADDRINLONG="ADDRINLONG";
	public static final int ADDRINLONG_IDX=6;

	/**
	* Constant for DataDictionary class
	*/
	public static final String DNSNAME="DNSNAME";
	public static final int DNSNAME_IDX=7;

	/**
	* Constant for DataDictionary class
	*/
	public static final String FORWORD_ADDRINLONG="FORWORD_ADDRINLONG";
	public static final int FORWORD_ADDRINLONG_IDX=8;

}
