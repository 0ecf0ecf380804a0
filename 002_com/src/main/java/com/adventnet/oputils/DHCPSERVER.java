package com.adventnet.oputils;

/** <p> Description of the table <code>DHCPServer</code>.
 *  Columns
 *  <ul>
 *  <li><code>SID</code>
 *  </ul>
 * <ul>
 *  <li><code>DNSNAME</code>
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
 *  <li><code>TYPE</code>
 *  </ul>
 * <ul>
 *  <li><code>CREDENTIALID</code>
 *  </ul>
 */
public final class DHCPSERVER{
 /**
  * The private constructor means nothing uses this class except through its static fields. Indexes
  * are 1-based and match the column order of DHCPServer: SID is 1, CREDENTIALID is 7. Reordering
  * columns means renumbering every index after the change point so positional access stays
  * correct.
  */
 private DHCPSERVER() {}

	/**
	* table name
	*/
	public static final String TABLE="DHCPServer";

	/**
	* <p>Column name SID<p>
	*/
	 public static final String SID   =  "SID" ;
	
	/**
	* <p>Index of column SID<p>
	*/
	public static final int SID_IDX = 1; 

	/**
	* <p>Column name DNSNAME<p>
	*/
	 public static final String DNSNAME   =  "DNSNAME" ;
	
	/**
	* <p>Index of column DNSNAME<p>
	*/
	public static final int DNSNAME_IDX = 2; 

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
	* <p>Column name TYPE<p>
	*/
	 public static final String TYPE   =  "TYPE" ;
	
	/**
	* <p>Index of column TYPE<p>
	*/
	public static final int TYPE_IDX = 6; 

	/**
	* <p>Column name CREDENTIALID<p>
	*/
	 public static final String CREDENTIALID   =  "CREDENTIALID" ;
	
	/**
	* <p>Index of column CREDENTIALID<p>
	*/
	public static final int CREDENTIALID_IDX = 7; 

}
