/*
 * Holds the name of the CFMCSVInputConfig table and of each of its columns, each paired with a
 * 1-based _IDX position. The indices run without gaps from 1 to 15 in declaration order.
 */
package com.adventnet.oputils;

public final class CFMCSVINPUTCONFIG
{
	/**
	 * Private so the class is never instantiated; it only holds constants.
	 */
	private CFMCSVINPUTCONFIG(){}

	/**
	* Table Name : CFMCSVInputConfig
	*/
	public static final String TABLE="CFMCSVInputConfig";

	/**
	* Constant for DataDictionary class
	*/
	public static final String ID="ID";
	/**
	 * Positions start at 1, not 0.
	 */
	public static final int ID_IDX=1;

	/**
	* Constant for DataDictionary class
	*/
	public static final String DEVICENAME="DEVICENAME";
	public static final int DEVICENAME_IDX=2;

	/**
	* Constant for DataDictionary class
	*/
	public static final String WRITECOMMUNITY="WRITECOMMUNITY";
	public static final int WRITECOMMUNITY_IDX=3;

	/**
	* Constant for DataDictionary class
	*/
	public static final String TFTPSERVERIP="TFTPSERVERIP";
	public static final int TFTPSERVERIP_IDX=4;

	/**
	* Constant for DataDictionary class
	*/
	public static final String ADDEDTIME="ADDEDTIME";
	public static final int ADDEDTIME_IDX=5;

	/**
	* Constant for DataDictionary class
	*/
	public static final String REMARKS="REMARKS";
	public static final int REMARKS_IDX=6;

	/**
	 * From here on the columns carry no doc comment, but the numbering still continues in the same
	 * order.
	 */
	public static final String STATUSFLAG="STATUSFLAG";
	public static final int STATUSFLAG_IDX=7;
    
    /**
     * SNMP_VERSION through PRI_PASSWORD take positions 8 to 15.
     */
    public static final String SNMP_VERSION = "SNMP_VERSION";
    public static final int SNMP_VERSION_IDX = 8 ;
	
    public static final String SECURITY_LEVEL = "SECURITY_LEVEL";
    public static final int SECURITY_LEVEL_IDX = 9 ;
   
    public static final String USER_NAME = "USER_NAME";
    public static final int USER_NAME_IDX = 10 ;
   
    public static final String CONTEXT_NAME = "CONTEXT_NAME";
    public static final int CONTEXT_NAME_IDX = 11 ;
   
    public static final String AUTH_PROTOCOL = "AUTH_PROTOCOL";
    public static final int AUTH_PROTOCOL_IDX = 12 ;
   
    public static final String AUTH_PASSWORD = "AUTH_PASSWORD";
    public static final int AUTH_PASSWORD_IDX = 13 ;
   
    public static final String PRI_PROTOCOL = "PRI_PROTOCOL";
    public static final int PRI_PROTOCOL_IDX = 14 ;
   
    public static final String PRI_PASSWORD = "PRI_PASSWORD";
    public static final int PRI_PASSWORD_IDX = 15 ;

}
