/*
 * Integer result codes for probe registration, covering success, duplicate probes, connection and
 * truststore problems, field validation, proxy handling and build or database mismatches.
 */
package com.adventnet.me.opmanager.server;

public interface RegistrationStatusConstants{
	//Return Code
	public static final int ACCESSDENIED=0; 
	public static final int PROBEREGISTEREDSUCCESSFULLY=1; 
	public static final int PROBEALREADYEXISTS=2;
	public static final int REGISTRATIONFAILED=3;
	public static final int CENTRALNOTRUNNING=4;
	public static final int TRUSTSTOREPROBLEM=5;
	public static final int USAGE=6;
	public static final int TRUSTSTORENOTCOPIED=7;
	public static final int TRUSTSTORELOCATIONMISSING=8;
	public static final int BUILD_MISMATCH=9;
	public static final int CSNAME=10;
	public static final int CSPORT=11;
	public static final int DMSID=12;
	public static final int DMSRESERVED=13;
	public static final int DMSLENGTH=14;
	public static final int DMSIDSPECIALCHARS=15;
	public static final int CONFIGPARAMSCORRECT=16;
	public static final int HOSTNAMENOTRESOLVED=17;
	/**
	 * The values jump from 17 to 21 here, so 18 to 20 are not defined in this interface.
	 */
	public static final int PROXYSAVED=21;
    public static final int PROXYERROR=22;
    public static final int NOPROXY=23;
	public static final int AUTHFAILED=24;
	public static final int DB_MISMATCH = 25;
	public static final int BUILD_MISMATCH_LINK=26;
	public static final int PROBENAME_LENGTH=27;
	public static final int CONTACTPERSON_LENGTH=28;
	public static final int CONTACTEMAIL_LENGTH=29;
}
