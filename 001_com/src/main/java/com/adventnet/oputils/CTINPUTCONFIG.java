package com.adventnet.oputils;

public final class CTINPUTCONFIG
{
	private CTINPUTCONFIG(){}

	/**
	* Table Name : CTInputConfig
	*/
	public static final String TABLE="CTInputConfig";

	/**
	* Constant for DataDictionary class
	*/
	public static final String CONFIG_ID="CONFIG_ID";
	public static final int CONFIG_ID_IDX=1;

	/**
	* Constant for DataDictionary class
	*/
	public static final String TOOL_ID="TOOL_ID";
	public static final int TOOL_ID_IDX=2;

	/**
	* Constant for DataDictionary class
	*/
	public static final String IPADDRESS="IPADDRESS";
	public static final int IPADDRESS_IDX=3;

	/**
	* Constant for DataDictionary class
	*/
	public static final String DNSNAME="DNSNAME";
	public static final int DNSNAME_IDX=4;

	/**
	* Constant for DataDictionary class
	*/
	public static final String COMMUNITY="COMMUNITY";
	public static final int COMMUNITY_IDX=5;

	
	
	/**
	* Constant for DataDictionary class
	*/
	public static final String SCHEDULER_STATUS="SCHEDULER_STATUS";
	public static final int SCHEDULER_STATUS_IDX=6;

}
