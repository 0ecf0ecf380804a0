/*
 * Checked exception for virtual-device discovery and IP-assignment failures that carries an int
 * error code alongside the usual message and cause. The no-argument constructor leaves the code at
 * ERROR (0). getLocalizedMessage builds its text from the code, not from the stored message.
 */
package com.calvodex.opmanager.vservers.exception;

import com.adventnet.nms.util.NmsUtil;

public class VirtualDeviceException extends Exception{

	/**
	 * Read by getLocalizedMessage to choose the message key, and returned by getErrorCode.
	 */
	private int         errorCode   = 0;

	/**
	 * ERROR_LICENSE and ERROR have no case of their own in getLocalizedMessage, so they get the
	 * generic key.
	 */
	public final static int ERROR_LICENSE							= -1;
	public final static int ERROR									= 0;
	public final static int ERROR_DISCOVERY							= 1;
	public final static int ERROR_REDISCOVERY					= 2;
	public final static int ERROR_DISCOVERY_DEVICE_EXIST			= 3;
	public final static int ERROR_DISCOVERY_STRAY_ENTRIES			= 4;
	public final static int ERROR_DISCOVERY_HOST_SELFMONITORING_NOTSUPPORTED	= 5;
	public final static int ERROR_DISCOVERY_NOTSUPPORTED_VERSION	= 6;
	public final static int ERROR_DISCOVERY_VCENTER					= 7;
	public final static int ERROR_DISCOVERY_VHOST					= 8;
	public final static int ERROR_DISCOVERY_VHOST_NO_UUID			= 9;
	public final static int ERROR_IP_ADD							= 10;
	public final static int ERROR_IP_ADD_NOTSUPPORTED_CATEGORY		= 11;

	public VirtualDeviceException(){
		super();
	}

	public VirtualDeviceException(int errorCode) {
		super();
		this.errorCode = errorCode;
	}

	public VirtualDeviceException(String msg,int errorCode) {
		super(msg);
		this.errorCode = errorCode;
	}

	public VirtualDeviceException(Throwable cause,int errorCode){
		super(cause);
		this.errorCode = errorCode;
	}

	public VirtualDeviceException(String msg, Throwable cause, int errorCode){
		super(msg, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	@Override
	public String getLocalizedMessage(){
		String toReturn = null;
		switch(errorCode){
		case ERROR_DISCOVERY:
			toReturn = "webclient.vimonitor.error.discovery";
			break;
		case ERROR_REDISCOVERY:
			toReturn = "webclient.vimonitor.error.rediscovery";
			break;
		case ERROR_DISCOVERY_DEVICE_EXIST:
			toReturn = "webclient.vimonitor.error.discovery.already.exist";
			break;
		case ERROR_DISCOVERY_STRAY_ENTRIES:
			toReturn = "webclient.vimonitor.error.discovery.stray";
			break;
		case ERROR_DISCOVERY_HOST_SELFMONITORING_NOTSUPPORTED:
			toReturn = "webclient.vimonitor.error.discovery.host.selfmonitoring.notsupported";
			break;
		case ERROR_DISCOVERY_NOTSUPPORTED_VERSION:
			toReturn = "webclient.vimonitor.error.discovery.nonsupported.version";
			break;
		case ERROR_DISCOVERY_VCENTER:
			toReturn = "webclient.vimonitor.error.discovery.vcenter";
			break;
		case ERROR_DISCOVERY_VHOST:
			toReturn = "webclient.vimonitor.error.discovery.host";
			break;
		case ERROR_DISCOVERY_VHOST_NO_UUID:
			toReturn = "webclient.vimonitor.error.discovery.host.uuid.missing";
			break;
		case ERROR_IP_ADD:
			toReturn = "webclient.vimonitor.error.ip.assign";
			break;
		case ERROR_IP_ADD_NOTSUPPORTED_CATEGORY:
			toReturn = "webclient.vimonitor.error.ip.assign.nonsupported.category";
			break;
		default:
			toReturn = "webclient.vimonitor.error";
		}

		if(toReturn != null){
			toReturn = NmsUtil.GetString(toReturn);
		}
		return toReturn;
	}

}
