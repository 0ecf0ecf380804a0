package com.adventnet.oputils;

public final class SPMINPUTCONFIG
{
	private SPMINPUTCONFIG(){}

	/**
	* Table Name : SPMInputConfig
	*/
	public static final String TABLE="SPMInputConfig";

	/**
	* Constant for DataDictionary class
	*/
	public static final String CONFIG_ID="CONFIG_ID";
	public static final int CONFIG_ID_IDX=1;

	/**
	* Constant for DataDictionary class
	*/
	public static final String SWITCH_ID="SWITCH_ID";
	public static final int SWITCH_ID_IDX=2;

	/**
	* Constant for DataDictionary class
	*/
	public static final String SWITCHNAME="SWITCHNAME";
	public static final int SWITCHNAME_IDX=3;

	/**
	* Constant for DataDictionary class
	*/
	public static final String SWITCH_COMMUNITY="SWITCH_COMMUNITY";
	public static final int SWITCH_COMMUNITY_IDX=4;

	/**
	* Constant for DataDictionary class
	*/
	public static final String ROUTERNAME="ROUTERNAME";
	public static final int ROUTERNAME_IDX=5;

	/**
	* Constant for DataDictionary class
	*/
	public static final String ROUTER_COMMUNITY="ROUTER_COMMUNITY";
	public static final int ROUTER_COMMUNITY_IDX=6;

	/**
	* Constant for DataDictionary class
	*/
	public static final String STATUS="STATUS";
	public static final int STATUS_IDX=7;

	/**
	* Constant for DataDictionary class
	*/
	public static final String LAST_SCAN_TIME="LAST_SCAN_TIME";
	public static final int LAST_SCAN_TIME_IDX=8;

	/**
	 * Constant for DataDictionary class
	 */
	public static final String TASK_ID="TASK_ID";
	public static final int TASK_ID_IDX=9;

	/**
	* Constant for DataDictionary class
	*/
	public static final String WRITE_COMMUNITY="WRITE_COMMUNITY";
	public static final int WRITE_COMMUNITY_IDX=10;

	/**
	* Constant for DataDictionary class
	*/
	public static final String OWNER="OWNER";
	public static final int OWNER_IDX=11;

	/**
	* Constant for DataDictionary class
	*/
	public static final String SNMPSWEEPENABLED="SNMPSWEEPENABLED";
	public static final int SNMPSWEEPENABLED_IDX=12;

	/**
	* Constant for DataDictionary class
	*/
	public static final String SYSDETAILS="SYSDETAILS";
	public static final int SYSDETAILS_IDX=13;

	/**
	* Constant for DataDictionary class
	*/
	public static final String SNMP_VERSION="SNMP_VERSION";
	public static final int SNMP_VERSION_IDX=14;

	/**
	* Constant for DataDictionary class
	*/
	public static final String FORCETENFLAG="FORCETENFLAG";
	public static final int FORCETENFLAG_IDX=15;

	/**
    * Constant for ARP Details column
    */
	public static final String ARPDETAILS="ARPDETAILS"; 								//No I18N
	public static final int ARPDETAILS_IDX =16;

	public static final String SNMP_SCAN_TYPE="SNMP_SCAN_TYPE";					//No I18N
	public static final int SNMP_SCAN_TYPE_IDX =17;

	/**
    * Constant for Remarks column
    */
	public static final String REMARKS="REMARKS";					//No I18N
	public static final int REMARKS_IDX =18;
    
     /**
    * Constant for Remarks i18n key column
    */
    public static final String REMARKS_I18NKEY="REMARKS_I18NKEY";                       //No I18N
    public static final  int REMARKS_I18NKEY_IDX =19;

    public static final String REMARKS_I18NARGS="REMARKS_I18NARGS";         //No I18N
    public static final int REMARKS_I18NARGS_IDX =20;

	public static final String CREDENTIALID="CREDENTIALID";                //No I18N
	public static final int CREDENTIALID_IDX=21;
    
   public static final String PROBEID="PROBEID";                       //No I18N
   public static final int PROBEID_IDX=22;
    
}
