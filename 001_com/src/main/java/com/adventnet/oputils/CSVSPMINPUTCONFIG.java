/*
 * Holds the name of the CSVSPMInputConfig table and of its 21 columns, each paired with a 1-based
 * _IDX position in declaration order. Several names match columns in CFMCSVINPUTCONFIG but sit at
 * other positions, so each index is only meaningful with its own table.
 */
package com.adventnet.oputils;

public final class CSVSPMINPUTCONFIG
{
	/**
	 * Private so the class is never instantiated; it only holds constants.
	 */
	private CSVSPMINPUTCONFIG(){}

	/**
	* Table Name : CSVSPMInputConfig
	*/
	public static final String TABLE="CSVSPMInputConfig";

	/**
	* Constant for DataDictionary class
	*/
	public static final String CONFIG_ID="CONFIG_ID";
	/**
	 * Positions start at 1, not 0.
	 */
	public static final int CONFIG_ID_IDX=1;

	/**
	* Constant for DataDictionary class
	*/
	public static final String SWITCHNAME="SWITCHNAME";
	public static final int SWITCHNAME_IDX=2;

	/**
	* Constant for DataDictionary class
	*/
	public static final String SWITCH_COMMUNITY="SWITCH_COMMUNITY";
	public static final int SWITCH_COMMUNITY_IDX=3;

	/**
	* Constant for DataDictionary class
	*/
	public static final String ROUTERNAME="ROUTERNAME";
	public static final int ROUTERNAME_IDX=4;

	/**
	* Constant for DataDictionary class
	*/
	public static final String ROUTER_COMMUNITY="ROUTER_COMMUNITY";
	public static final int ROUTER_COMMUNITY_IDX=5;

	/**
	* Constant for DataDictionary class
	*/
	public static final String STATUS="STATUS";
	public static final int STATUS_IDX=6;

	/**
	* Constant for DataDictionary class
	*/
	public static final String LAST_UPDATE_TIME="LAST_UPDATE_TIME";
	public static final int LAST_UPDATE_TIME_IDX=7;

	/**
	* Constant for DataDictionary class
	*/
	public static final String DESCRIPTION="DESCRIPTION";
	public static final int DESCRIPTION_IDX=8;

	/**
	 * Constant for DataDictionary class
	 */
	public static final String TASK_ID="TASK_ID";
	public static final int TASK_ID_IDX=9;

	/**
	* Constant for DataDictionary class
	*/
	public static final String OWNER="OWNER";
	public static final int OWNER_IDX=10;

	/**
	* Constant for DataDictionary class
	*/
	public static final String SNMPSWEEPENABLED="SNMPSWEEPENABLED";
	public static final int SNMPSWEEPENABLED_IDX=11;

	/**
	 * SNMP_VERSION through PRI_PASSWORD take positions 12 to 19 here, while the same names in
	 * CFMCSVINPUTCONFIG take 8 to 15. Mixing the two classes' constants would read the wrong
	 * column.
	 */
	public static final String SNMP_VERSION="SNMP_VERSION";
	public static final int SNMP_VERSION_IDX=12;

	public static final String SECURITY_LEVEL="SECURITY_LEVEL";
	public static final int SECURITY_LEVEL_IDX=13;

	public static final String USER_NAME="USER_NAME";
	public static final int USER_NAME_IDX=14;

	public static final String CONTEXT_NAME="CONTEXT_NAME";
	public static final int CONTEXT_NAME_IDX=15;

	public static final String AUTH_PROTOCOL="AUTH_PROTOCOL";
	public static final int AUTH_PROTOCOL_IDX=16;

	public static final String AUTH_PASSWORD="AUTH_PASSWORD";
	public static final int AUTH_PASSWORD_IDX=17;

	public static final String PRI_PROTOCOL="PRI_PROTOCOL";
	public static final int PRI_PROTOCOL_IDX=18;

	public static final String PRI_PASSWORD="PRI_PASSWORD";
	public static final int PRI_PASSWORD_IDX=19;

    /**
     * TREE_GROUP and CREDENTIALID are the last two positions, 20 and 21.
     */
    public static final String TREE_GROUP="TREE_GROUP";
	public static final int TREE_GROUP_IDX=20;

    public static final String CREDENTIALID="CREDENTIALID"; 
	public static final int CREDENTIALID_IDX=21;
    
}
