package com.adventnet.oputils;

/** <p> Description of the table <code>SPMInputConfig</code>.
 *  Columns
 *  <ul>
 *  <li><code>CONFIG_ID</code>
 *  </ul>
 * <ul>
 *  <li><code>SWITCH_ID</code>
 *  </ul>
 * <ul>
 *  <li><code>SWITCHNAME</code>
 *  </ul>
 * <ul>
 *  <li><code>SWITCH_COMMUNITY</code>
 *  </ul>
 * <ul>
 *  <li><code>ROUTERNAME</code>
 *  </ul>
 * <ul>
 *  <li><code>STATUS</code>
 *  </ul>
 * <ul>
 *  <li><code>LAST_SCAN_TIME</code>
 *  </ul>
 * <ul>
 *  <li><code>TASK_ID</code>
 *  </ul>
 * <ul>
 *  <li><code>OWNER</code>
 *  </ul>
 * <ul>
 *  <li><code>SNMPSWEEPENABLED</code>
 *  </ul>
 * <ul>
 *  <li><code>SYSDETAILS</code>
 *  </ul>
 * <ul>
 *  <li><code>SNMP_VERSION</code>
 *  </ul>
 * <ul>
 *  <li><code>FORCETENFLAG</code>
 *  </ul>
 * <ul>
 *  <li><code>ARPDETAILS</code>
 *  </ul>
 * <ul>
 *  <li><code>SNMP_SCAN_TYPE</code>
 *  </ul>
 * <ul>
 *  <li><code>REMARKS</code>
 *  </ul>
 * <ul>
 *  <li><code>REMARKS_I18NKEY</code>
 *  </ul>
 * <ul>
 *  <li><code>REMARKS_I18NARGS</code>
 *  </ul>
 * <ul>
 *  <li><code>CREDENTIALID</code>
 *  </ul>
 * <ul>
 *  <li><code>PROBEID</code>
 *  </ul>
 */
public final class SPMINPUTCONFIG{
 /**
  * Only static constants are declared, so no instance is ever needed. It has twenty 1-based
  * indexes, from CONFIG_ID at 1 to PROBEID at 20, the widest of these tables. SWITCH_ID and
  * SWITCHNAME differ only by the underscore, at 2 and 3, as do SNMP_VERSION at 12 and
  * SNMP_SCAN_TYPE at 15. Mixing up similar names reads the wrong column without any error.
  * REMARKS, REMARKS_I18NKEY and REMARKS_I18NARGS sit at 16 to 18, after the scan columns, which is
  * a different position than in the other tables. CREDENTIALID at 19 is followed by PROBEID at 20.
  * New columns added after PROBEID take 21 onward without disturbing any existing index. Any
  * column put in earlier forces every later index to go up by one. Callers that read by position
  * have to be updated together with these numbers.
  */
 private SPMINPUTCONFIG() {}

	/**
	* table name
	*/
	public static final String TABLE="SPMInputConfig";

	/**
	* <p>Column name CONFIG_ID<p>
	*/
	 public static final String CONFIG_ID   =  "CONFIG_ID" ;
	
	/**
	* <p>Index of column CONFIG_ID<p>
	*/
	public static final int CONFIG_ID_IDX = 1; 

	/**
	* <p>Column name SWITCH_ID<p>
	*/
	 public static final String SWITCH_ID   =  "SWITCH_ID" ;
	
	/**
	* <p>Index of column SWITCH_ID<p>
	*/
	public static final int SWITCH_ID_IDX = 2; 

	/**
	* <p>Column name SWITCHNAME<p>
	*/
	 public static final String SWITCHNAME   =  "SWITCHNAME" ;
	
	/**
	* <p>Index of column SWITCHNAME<p>
	*/
	public static final int SWITCHNAME_IDX = 3; 

	/**
	* <p>Column name SWITCH_COMMUNITY<p>
	*/
	 public static final String SWITCH_COMMUNITY   =  "SWITCH_COMMUNITY" ;
	
	/**
	* <p>Index of column SWITCH_COMMUNITY<p>
	*/
	public static final int SWITCH_COMMUNITY_IDX = 4; 

	/**
	* <p>Column name ROUTERNAME<p>
	*/
	 public static final String ROUTERNAME   =  "ROUTERNAME" ;
	
	/**
	* <p>Index of column ROUTERNAME<p>
	*/
	public static final int ROUTERNAME_IDX = 5; 

	/**
	* <p>Column name STATUS<p>
	*/
	 public static final String STATUS   =  "STATUS" ;
	
	/**
	* <p>Index of column STATUS<p>
	*/
	public static final int STATUS_IDX = 6; 

	/**
	* <p>Column name LAST_SCAN_TIME<p>
	*/
	 public static final String LAST_SCAN_TIME   =  "LAST_SCAN_TIME" ;
	
	/**
	* <p>Index of column LAST_SCAN_TIME<p>
	*/
	public static final int LAST_SCAN_TIME_IDX = 7; 

	/**
	* <p>Column name TASK_ID<p>
	*/
	 public static final String TASK_ID   =  "TASK_ID" ;
	
	/**
	* <p>Index of column TASK_ID<p>
	*/
	public static final int TASK_ID_IDX = 8; 

	/**
	* <p>Column name OWNER<p>
	*/
	 public static final String OWNER   =  "OWNER" ;
	
	/**
	* <p>Index of column OWNER<p>
	*/
	public static final int OWNER_IDX = 9; 

	/**
	* <p>Column name SNMPSWEEPENABLED<p>
	*/
	 public static final String SNMPSWEEPENABLED   =  "SNMPSWEEPENABLED" ;
	
	/**
	* <p>Index of column SNMPSWEEPENABLED<p>
	*/
	public static final int SNMPSWEEPENABLED_IDX = 10; 

	/**
	* <p>Column name SYSDETAILS<p>
	*/
	 public static final String SYSDETAILS   =  "SYSDETAILS" ;
	
	/**
	* <p>Index of column SYSDETAILS<p>
	*/
	public static final int SYSDETAILS_IDX = 11; 

	/**
	* <p>Column name SNMP_VERSION<p>
	*/
	 public static final String SNMP_VERSION   =  "SNMP_VERSION" ;
	
	/**
	* <p>Index of column SNMP_VERSION<p>
	*/
	public static final int SNMP_VERSION_IDX = 12; 

	/**
	* <p>Column name FORCETENFLAG<p>
	*/
	 public static final String FORCETENFLAG   =  "FORCETENFLAG" ;
	
	/**
	* <p>Index of column FORCETENFLAG<p>
	*/
	public static final int FORCETENFLAG_IDX = 13; 

	/**
	* <p>Column name ARPDETAILS<p>
	*/
	 public static final String ARPDETAILS   =  "ARPDETAILS" ;
	
	/**
	* <p>Index of column ARPDETAILS<p>
	*/
	public static final int ARPDETAILS_IDX = 14; 

	/**
	* <p>Column name SNMP_SCAN_TYPE<p>
	*/
	 public static final String SNMP_SCAN_TYPE   =  "SNMP_SCAN_TYPE" ;
	
	/**
	* <p>Index of column SNMP_SCAN_TYPE<p>
	*/
	public static final int SNMP_SCAN_TYPE_IDX = 15; 

	/**
	* <p>Column name REMARKS<p>
	*/
	 public static final String REMARKS   =  "REMARKS" ;
	
	/**
	* <p>Index of column REMARKS<p>
	*/
	public static final int REMARKS_IDX = 16; 

	/**
	* <p>Column name REMARKS_I18NKEY<p>
	*/
	 public static final String REMARKS_I18NKEY   =  "REMARKS_I18NKEY" ;
	
	/**
	* <p>Index of column REMARKS_I18NKEY<p>
	*/
	public static final int REMARKS_I18NKEY_IDX = 17; 

	/**
	* <p>Column name REMARKS_I18NARGS<p>
	*/
	 public static final String REMARKS_I18NARGS   =  "REMARKS_I18NARGS" ;
	
	/**
	* <p>Index of column REMARKS_I18NARGS<p>
	*/
	public static final int REMARKS_I18NARGS_IDX = 18; 

	/**
	* <p>Column name CREDENTIALID<p>
	*/
	 public static final String CREDENTIALID   =  "CREDENTIALID" ;
	
	/**
	* <p>Index of column CREDENTIALID<p>
	*/
	public static final int CREDENTIALID_IDX = 19; 

	/**
	* <p>Column name PROBEID<p>
	*/
	 public static final String PROBEID   =  "PROBEID" ;
	
	/**
	* <p>Index of column PROBEID<p>
	*/
	public static final int PROBEID_IDX = 20; 

}
