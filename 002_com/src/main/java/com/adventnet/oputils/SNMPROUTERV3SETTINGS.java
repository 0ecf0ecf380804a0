package com.adventnet.oputils;

/** <p> Description of the table <code>SnmpRouterV3Settings</code>.
 *  Columns
 *  <ul>
 *  <li><code>ROUTER_ID</code>
 *  </ul>
 * <ul>
 *  <li><code>SECURITY_LEVEL</code>
 *  </ul>
 * <ul>
 *  <li><code>USER_NAME</code>
 *  </ul>
 * <ul>
 *  <li><code>CONTEXT_NAME</code>
 *  </ul>
 * <ul>
 *  <li><code>AUTH_PROTOCOL</code>
 *  </ul>
 * <ul>
 *  <li><code>AUTH_PASSWORD</code>
 *  </ul>
 * <ul>
 *  <li><code>PRI_PROTOCOL</code>
 *  </ul>
 * <ul>
 *  <li><code>PRI_PASSWORD</code>
 *  </ul>
 */
public final class SNMPROUTERV3SETTINGS{
 /**
  * This class only holds constants. Its column layout matches the other SNMPv3 settings tables,
  * but the first key column is ROUTER_ID rather than DEVICEID or CONFIG_ID. The eight indexes run
  * from 1 to 8 in column order. SECURITY_LEVEL through PRI_PASSWORD take positions 2 to 8 in every
  * such table, and that only holds while their column orders stay in step. A column moved here,
  * and not in its siblings, has to be renumbered here on its own.
  */
 private SNMPROUTERV3SETTINGS() {}

	/**
	* table name
	*/
	public static final String TABLE="SnmpRouterV3Settings";

	/**
	* <p>Column name ROUTER_ID<p>
	*/
	 public static final String ROUTER_ID   =  "ROUTER_ID" ;
	
	/**
	* <p>Index of column ROUTER_ID<p>
	*/
	public static final int ROUTER_ID_IDX = 1; 

	/**
	* <p>Column name SECURITY_LEVEL<p>
	*/
	 public static final String SECURITY_LEVEL   =  "SECURITY_LEVEL" ;
	
	/**
	* <p>Index of column SECURITY_LEVEL<p>
	*/
	public static final int SECURITY_LEVEL_IDX = 2; 

	/**
	* <p>Column name USER_NAME<p>
	*/
	 public static final String USER_NAME   =  "USER_NAME" ;
	
	/**
	* <p>Index of column USER_NAME<p>
	*/
	public static final int USER_NAME_IDX = 3; 

	/**
	* <p>Column name CONTEXT_NAME<p>
	*/
	 public static final String CONTEXT_NAME   =  "CONTEXT_NAME" ;
	
	/**
	* <p>Index of column CONTEXT_NAME<p>
	*/
	public static final int CONTEXT_NAME_IDX = 4; 

	/**
	* <p>Column name AUTH_PROTOCOL<p>
	*/
	 public static final String AUTH_PROTOCOL   =  "AUTH_PROTOCOL" ;
	
	/**
	* <p>Index of column AUTH_PROTOCOL<p>
	*/
	public static final int AUTH_PROTOCOL_IDX = 5; 

	/**
	* <p>Column name AUTH_PASSWORD<p>
	*/
	 public static final String AUTH_PASSWORD   =  "AUTH_PASSWORD" ;
	
	/**
	* <p>Index of column AUTH_PASSWORD<p>
	*/
	public static final int AUTH_PASSWORD_IDX = 6; 

	/**
	* <p>Column name PRI_PROTOCOL<p>
	*/
	 public static final String PRI_PROTOCOL   =  "PRI_PROTOCOL" ;
	
	/**
	* <p>Index of column PRI_PROTOCOL<p>
	*/
	public static final int PRI_PROTOCOL_IDX = 7; 

	/**
	* <p>Column name PRI_PASSWORD<p>
	*/
	 public static final String PRI_PASSWORD   =  "PRI_PASSWORD" ;
	
	/**
	* <p>Index of column PRI_PASSWORD<p>
	*/
	public static final int PRI_PASSWORD_IDX = 8; 

}
