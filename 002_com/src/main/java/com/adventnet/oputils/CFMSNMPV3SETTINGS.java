package com.adventnet.oputils;

/** <p> Description of the table <code>CFMSnmpV3Settings</code>.
 *  Columns
 *  <ul>
 *  <li><code>DEVICEID</code>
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
public final class CFMSNMPV3SETTINGS{
 /**
  * Only constants live here, so the private constructor keeps anyone from making an instance. Each
  * name matches a column of CFMSnmpV3Settings, and each index is that column's 1-based position,
  * from DEVICEID at 1 to PRI_PASSWORD at 8. If a column is added, removed or moved, every later
  * index has to be renumbered. Any code reading a row by position must also stay in that order, or
  * it will read the wrong column. Keep each name equal to its column's actual name.
  */
 private CFMSNMPV3SETTINGS() {}

	/**
	* table name
	*/
	public static final String TABLE="CFMSnmpV3Settings";

	/**
	* <p>Column name DEVICEID<p>
	*/
	 public static final String DEVICEID   =  "DEVICEID" ;
	
	/**
	* <p>Index of column DEVICEID<p>
	*/
	public static final int DEVICEID_IDX = 1; 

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
