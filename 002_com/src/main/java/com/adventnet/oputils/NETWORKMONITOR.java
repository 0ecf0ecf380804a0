package com.adventnet.oputils;

/** <p> Description of the table <code>NetworkMonitor</code>.
 *  Columns
 *  <ul>
 *  <li><code>IPADDRESS</code>
 *  </ul>
 * <ul>
 *  <li><code>ADDRINLONG</code>
 *  </ul>
 * <ul>
 *  <li><code>DNS</code>
 *  </ul>
 * <ul>
 *  <li><code>LAST_UPDATE_TIME</code>
 *  </ul>
 * <ul>
 *  <li><code>RESPONSETIME</code>
 *  </ul>
 * <ul>
 *  <li><code>RESPONSETIME_NUM</code>
 *  </ul>
 * <ul>
 *  <li><code>ALERT_ID</code>
 *  </ul>
 * <ul>
 *  <li><code>ADDEDTIME</code>
 *  </ul>
 * <ul>
 *  <li><code>STATUS</code>
 *  </ul>
 * <ul>
 *  <li><code>SCHEDULE_STATUS</code>
 *  </ul>
 * <ul>
 *  <li><code>CHANGE_STATUS</code>
 *  </ul>
 * <ul>
 *  <li><code>POLL_COUNT</code>
 *  </ul>
 * <ul>
 *  <li><code>COMMUNITY</code>
 *  </ul>
 * <ul>
 *  <li><code>ALIAS_NAME</code>
 *  </ul>
 * <ul>
 *  <li><code>CREDENTIALID</code>
 *  </ul>
 */
public final class NETWORKMONITOR{
 /**
  * This class only holds constants, so it can't be created. It has fifteen 1-based indexes, with
  * IPADDRESS at 1 and CREDENTIALID at 15. IPADDRESS and ADDRINLONG are separate columns at 1 and
  * 2, and RESPONSETIME and RESPONSETIME_NUM are separate columns at 5 and 6. Each pair needs its
  * own index, so merging or dropping one half shifts every column after it. LAST_UPDATE_TIME here
  * uses underscores, unlike LASTUPDATETIME in the sibling tables. The column name strings must be
  * copied exactly rather than assumed to follow one pattern. After any change to the schema, every
  * index after the changed column has to be checked.
  */
 private NETWORKMONITOR() {}

	/**
	* table name
	*/
	public static final String TABLE="NetworkMonitor";

	/**
	* <p>Column name IPADDRESS<p>
	*/
	 public static final String IPADDRESS   =  "IPADDRESS" ;
	
	/**
	* <p>Index of column IPADDRESS<p>
	*/
	public static final int IPADDRESS_IDX = 1; 

	/**
	* <p>Column name ADDRINLONG<p>
	*/
	 public static final String ADDRINLONG   =  "ADDRINLONG" ;
	
	/**
	* <p>Index of column ADDRINLONG<p>
	*/
	public static final int ADDRINLONG_IDX = 2; 

	/**
	* <p>Column name DNS<p>
	*/
	 public static final String DNS   =  "DNS" ;
	
	/**
	* <p>Index of column DNS<p>
	*/
	public static final int DNS_IDX = 3; 

	/**
	* <p>Column name LAST_UPDATE_TIME<p>
	*/
	 public static final String LAST_UPDATE_TIME   =  "LAST_UPDATE_TIME" ;
	
	/**
	* <p>Index of column LAST_UPDATE_TIME<p>
	*/
	public static final int LAST_UPDATE_TIME_IDX = 4; 

	/**
	* <p>Column name RESPONSETIME<p>
	*/
	 public static final String RESPONSETIME   =  "RESPONSETIME" ;
	
	/**
	* <p>Index of column RESPONSETIME<p>
	*/
	public static final int RESPONSETIME_IDX = 5; 

	/**
	* <p>Column name RESPONSETIME_NUM<p>
	*/
	 public static final String RESPONSETIME_NUM   =  "RESPONSETIME_NUM" ;
	
	/**
	* <p>Index of column RESPONSETIME_NUM<p>
	*/
	public static final int RESPONSETIME_NUM_IDX = 6; 

	/**
	* <p>Column name ALERT_ID<p>
	*/
	 public static final String ALERT_ID   =  "ALERT_ID" ;
	
	/**
	* <p>Index of column ALERT_ID<p>
	*/
	public static final int ALERT_ID_IDX = 7; 

	/**
	* <p>Column name ADDEDTIME<p>
	*/
	 public static final String ADDEDTIME   =  "ADDEDTIME" ;
	
	/**
	* <p>Index of column ADDEDTIME<p>
	*/
	public static final int ADDEDTIME_IDX = 8; 

	/**
	* <p>Column name STATUS<p>
	*/
	 public static final String STATUS   =  "STATUS" ;
	
	/**
	* <p>Index of column STATUS<p>
	*/
	public static final int STATUS_IDX = 9; 

	/**
	* <p>Column name SCHEDULE_STATUS<p>
	*/
	 public static final String SCHEDULE_STATUS   =  "SCHEDULE_STATUS" ;
	
	/**
	* <p>Index of column SCHEDULE_STATUS<p>
	*/
	public static final int SCHEDULE_STATUS_IDX = 10; 

	/**
	* <p>Column name CHANGE_STATUS<p>
	*/
	 public static final String CHANGE_STATUS   =  "CHANGE_STATUS" ;
	
	/**
	* <p>Index of column CHANGE_STATUS<p>
	*/
	public static final int CHANGE_STATUS_IDX = 11; 

	/**
	* <p>Column name POLL_COUNT<p>
	*/
	 public static final String POLL_COUNT   =  "POLL_COUNT" ;
	
	/**
	* <p>Index of column POLL_COUNT<p>
	*/
	public static final int POLL_COUNT_IDX = 12; 

	/**
	* <p>Column name COMMUNITY<p>
	*/
	 public static final String COMMUNITY   =  "COMMUNITY" ;
	
	/**
	* <p>Index of column COMMUNITY<p>
	*/
	public static final int COMMUNITY_IDX = 13; 

	/**
	* <p>Column name ALIAS_NAME<p>
	*/
	 public static final String ALIAS_NAME   =  "ALIAS_NAME" ;
	
	/**
	* <p>Index of column ALIAS_NAME<p>
	*/
	public static final int ALIAS_NAME_IDX = 14; 

	/**
	* <p>Column name CREDENTIALID<p>
	*/
	 public static final String CREDENTIALID   =  "CREDENTIALID" ;
	
	/**
	* <p>Index of column CREDENTIALID<p>
	*/
	public static final int CREDENTIALID_IDX = 15; 

}
