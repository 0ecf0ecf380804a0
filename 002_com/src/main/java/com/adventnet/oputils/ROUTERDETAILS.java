package com.adventnet.oputils;

/** <p> Description of the table <code>RouterDetails</code>.
 *  Columns
 *  <ul>
 *  <li><code>ID</code>
 *  </ul>
 * <ul>
 *  <li><code>ROUTERNAME</code>
 *  </ul>
 * <ul>
 *  <li><code>IPADDRESS</code>
 *  </ul>
 * <ul>
 *  <li><code>COMMUNITY</code>
 *  </ul>
 * <ul>
 *  <li><code>LASTUPDATETIME</code>
 *  </ul>
 * <ul>
 *  <li><code>OWNER</code>
 *  </ul>
 * <ul>
 *  <li><code>CLIOPTION</code>
 *  </ul>
 * <ul>
 *  <li><code>STATUS</code>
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
 *  <li><code>SNMP_VERSION</code>
 *  </ul>
 * <ul>
 *  <li><code>CREDENTIALID</code>
 *  </ul>
 */
public final class ROUTERDETAILS{
 	/**
 	 * This class only holds constants. The thirteen indexes count from 1 in RouterDetails column
 	 * order, with ID at 1 and CREDENTIALID at 13. STATUS comes before the REMARKS group here (8,
 	 * then 9 to 11), while ConfigFileInputConfig puts the REMARKS group first. Positions can't be
 	 * copied between tables even where the column names match, and each table's indexes must
 	 * follow its own order. Adding a column shifts everything after it by one.
 	 */
 	private ROUTERDETAILS() {}

	/**
	* table name
	*/
	public static final String TABLE="RouterDetails";

	/**
	* <p>Column name ID<p>
	*/
	 public static final String ID   =  "ID" ;
	
	/**
	* <p>Index of column ID<p>
	*/
	public static final int ID_IDX = 1; 

	/**
	* <p>Column name ROUTERNAME<p>
	*/
	 public static final String ROUTERNAME   =  "ROUTERNAME" ;
	
	/**
	* <p>Index of column ROUTERNAME<p>
	*/
	public static final int ROUTERNAME_IDX = 2; 

	/**
	* <p>Column name IPADDRESS<p>
	*/
	 public static final String IPADDRESS   =  "IPADDRESS" ;
	
	/**
	* <p>Index of column IPADDRESS<p>
	*/
	public static final int IPADDRESS_IDX = 3; 

	/**
	* <p>Column name COMMUNITY<p>
	*/
	 public static final String COMMUNITY   =  "COMMUNITY" ;
	
	/**
	* <p>Index of column COMMUNITY<p>
	*/
	public static final int COMMUNITY_IDX = 4; 

	/**
	* <p>Column name LASTUPDATETIME<p>
	*/
	 public static final String LASTUPDATETIME   =  "LASTUPDATETIME" ;
	
	/**
	* <p>Index of column LASTUPDATETIME<p>
	*/
	public static final int LASTUPDATETIME_IDX = 5; 

	/**
	* <p>Column name OWNER<p>
	*/
	 public static final String OWNER   =  "OWNER" ;
	
	/**
	* <p>Index of column OWNER<p>
	*/
	public static final int OWNER_IDX = 6; 

	/**
	* <p>Column name CLIOPTION<p>
	*/
	 public static final String CLIOPTION   =  "CLIOPTION" ;
	
	/**
	* <p>Index of column CLIOPTION<p>
	*/
	public static final int CLIOPTION_IDX = 7; 

	/**
	* <p>Column name STATUS<p>
	*/
	 public static final String STATUS   =  "STATUS" ;
	
	/**
	* <p>Index of column STATUS<p>
	*/
	public static final int STATUS_IDX = 8; 

	/**
	* <p>Column name REMARKS<p>
	*/
	 public static final String REMARKS   =  "REMARKS" ;
	
	/**
	* <p>Index of column REMARKS<p>
	*/
	public static final int REMARKS_IDX = 9; 

	/**
	* <p>Column name REMARKS_I18NKEY<p>
	*/
	 public static final String REMARKS_I18NKEY   =  "REMARKS_I18NKEY" ;
	
	/**
	* <p>Index of column REMARKS_I18NKEY<p>
	*/
	public static final int REMARKS_I18NKEY_IDX = 10; 

	/**
	* <p>Column name REMARKS_I18NARGS<p>
	*/
	 public static final String REMARKS_I18NARGS   =  "REMARKS_I18NARGS" ;
	
	/**
	* <p>Index of column REMARKS_I18NARGS<p>
	*/
	public static final int REMARKS_I18NARGS_IDX = 11; 

	/**
	* <p>Column name SNMP_VERSION<p>
	*/
	 public static final String SNMP_VERSION   =  "SNMP_VERSION" ;
	
	/**
	* <p>Index of column SNMP_VERSION<p>
	*/
	public static final int SNMP_VERSION_IDX = 12; 

	/**
	* <p>Column name CREDENTIALID<p>
	*/
	 public static final String CREDENTIALID   =  "CREDENTIALID" ;
	
	/**
	* <p>Index of column CREDENTIALID<p>
	*/
	public static final int CREDENTIALID_IDX = 13; 

}
