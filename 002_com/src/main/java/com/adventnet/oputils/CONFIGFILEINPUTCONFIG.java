package com.adventnet.oputils;

/** <p> Description of the table <code>ConfigFileInputConfig</code>.
 *  Columns
 *  <ul>
 *  <li><code>DEVICEID</code>
 *  </ul>
 * <ul>
 *  <li><code>IPADDRESS</code>
 *  </ul>
 * <ul>
 *  <li><code>DNSNAME</code>
 *  </ul>
 * <ul>
 *  <li><code>COMMUNITY</code>
 *  </ul>
 * <ul>
 *  <li><code>LASTUPDATETIME</code>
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
 *  <li><code>STATUS</code>
 *  </ul>
 * <ul>
 *  <li><code>OSTYPE</code>
 *  </ul>
 * <ul>
 *  <li><code>TFTPSERVERIP</code>
 *  </ul>
 * <ul>
 *  <li><code>DESCRIPTION</code>
 *  </ul>
 * <ul>
 *  <li><code>SNMP_VERSION</code>
 *  </ul>
 * <ul>
 *  <li><code>CREDENTIALID</code>
 *  </ul>
 */
public final class CONFIGFILEINPUTCONFIG{
 /**
  * This constant holder can't be created. The fourteen indexes count up from 1 in column order,
  * from DEVICEID at 1 to CREDENTIALID at 14. REMARKS, REMARKS_I18NKEY and REMARKS_I18NARGS are
  * adjacent at 6, 7 and 8. Putting a column into that run, or anywhere before it, moves every
  * index after it by one, including STATUS at 9 and SNMP_VERSION at 13. Positional readers break
  * quietly if the numbers drift away from the table's real order. Name-based lookups stay correct
  * as long as the string matches the column name.
  */
 private CONFIGFILEINPUTCONFIG() {}

	/**
	* table name
	*/
	public static final String TABLE="ConfigFileInputConfig";

	/**
	* <p>Column name DEVICEID<p>
	*/
	 public static final String DEVICEID   =  "DEVICEID" ;
	
	/**
	* <p>Index of column DEVICEID<p>
	*/
	public static final int DEVICEID_IDX = 1; 

	/**
	* <p>Column name IPADDRESS<p>
	*/
	 public static final String IPADDRESS   =  "IPADDRESS" ;
	
	/**
	* <p>Index of column IPADDRESS<p>
	*/
	public static final int IPADDRESS_IDX = 2; 

	/**
	* <p>Column name DNSNAME<p>
	*/
	 public static final String DNSNAME   =  "DNSNAME" ;
	
	/**
	* <p>Index of column DNSNAME<p>
	*/
	public static final int DNSNAME_IDX = 3; 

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
	* <p>Column name REMARKS<p>
	*/
	 public static final String REMARKS   =  "REMARKS" ;
	
	/**
	* <p>Index of column REMARKS<p>
	*/
	public static final int REMARKS_IDX = 6; 

	/**
	* <p>Column name REMARKS_I18NKEY<p>
	*/
	 public static final String REMARKS_I18NKEY   =  "REMARKS_I18NKEY" ;
	
	/**
	* <p>Index of column REMARKS_I18NKEY<p>
	*/
	public static final int REMARKS_I18NKEY_IDX = 7; 

	/**
	* <p>Column name REMARKS_I18NARGS<p>
	*/
	 public static final String REMARKS_I18NARGS   =  "REMARKS_I18NARGS" ;
	
	/**
	* <p>Index of column REMARKS_I18NARGS<p>
	*/
	public static final int REMARKS_I18NARGS_IDX = 8; 

	/**
	* <p>Column name STATUS<p>
	*/
	 public static final String STATUS   =  "STATUS" ;
	
	/**
	* <p>Index of column STATUS<p>
	*/
	public static final int STATUS_IDX = 9; 

	/**
	* <p>Column name OSTYPE<p>
	*/
	 public static final String OSTYPE   =  "OSTYPE" ;
	
	/**
	* <p>Index of column OSTYPE<p>
	*/
	public static final int OSTYPE_IDX = 10; 

	/**
	* <p>Column name TFTPSERVERIP<p>
	*/
	 public static final String TFTPSERVERIP   =  "TFTPSERVERIP" ;
	
	/**
	* <p>Index of column TFTPSERVERIP<p>
	*/
	public static final int TFTPSERVERIP_IDX = 11; 

	/**
	* <p>Column name DESCRIPTION<p>
	*/
	 public static final String DESCRIPTION   =  "DESCRIPTION" ;
	
	/**
	* <p>Index of column DESCRIPTION<p>
	*/
	public static final int DESCRIPTION_IDX = 12; 

	/**
	* <p>Column name SNMP_VERSION<p>
	*/
	 public static final String SNMP_VERSION   =  "SNMP_VERSION" ;
	
	/**
	* <p>Index of column SNMP_VERSION<p>
	*/
	public static final int SNMP_VERSION_IDX = 13; 

	/**
	* <p>Column name CREDENTIALID<p>
	*/
	 public static final String CREDENTIALID   =  "CREDENTIALID" ;
	
	/**
	* <p>Index of column CREDENTIALID<p>
	*/
	public static final int CREDENTIALID_IDX = 14; 

}
