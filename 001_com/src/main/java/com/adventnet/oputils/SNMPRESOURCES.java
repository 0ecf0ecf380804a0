package com.adventnet.oputils;

public final class SNMPRESOURCES
{
	private SNMPRESOURCES(){}

	/**
	* Table Name : SNMPResources
	*/
	public static final String TABLE="SNMPResources";

	/**
	* Constant for DataDictionary class
	*/
	public static final String RESOURCEID="RESOURCEID";
	public static final int RESOURCEID_IDX=1;

	/**
	* Constant for DataDictionary class
	*/
	public static final String COMMUNITY_STRING="COMMUNITY_STRING";
	public static final int COMMUNITY_STRING_IDX=2;

	/**
	* Constant for DataDictionary class
	*/
	public static final String SYSDESCR="SYSDESCR";
	public static final int SYSDESCR_IDX=3;

	/**
	* Constant for DataDictionary class
	*/
	public static final String SYSOID="SYSOID";
	public static final int SYSOID_IDX=4;

	/**
	* Constant for DataDictionary class
	*/
	public static final String SYSNAME="SYSNAME";
	public static final int SYSNAME_IDX=5;

	/**
	* Constant for DataDictionary class
	*/
	public static final String SYSLOCATION="SYSLOCATION";
	public static final int SYSLOCATION_IDX=6;

	/**
	* Constant for DataDictionary class
	*/
	public static final String SYSUPTIME="SYSUPTIME";
	public static final int SYSUPTIME_IDX=7;

	/**
	* Constant for DataDictionary class
	*/
	public static final String WRITE_COMMUNITY_STRING="WRITE_COMMUNITY_STRING";
	public static final int WRITE_COMMUNITY_STRING_IDX=8;

	/**
	* Constant for DataDictionary class
	*/
	public static final String SYSCONTACT="SYSCONTACT";
	public static final int SYSCONTACT_IDX=9;

}
