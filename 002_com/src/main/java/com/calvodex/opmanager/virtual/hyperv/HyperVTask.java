/*
 * Powers a Hyper-V virtual machine on or off through a native library method that works over WMI.
 * A single lazily created instance loads the native library only on Windows. executeHyperVTask
 * checks that the VM and its host are managed, then looks up the host, its credential, the Hyper-V
 * type and the VM's current power state. It rejects requests that would not change that state,
 * then calls the native performTask with a WMI query on the VM's UUID. Each failure is logged and
 * reported as a HyperVTaskException with a localized message.
 */
package com.calvodex.opmanager.virtual.hyperv;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.wmi.WMIDataException;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.nms.extranet.utils.server.WindowsScriptExecuter;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.hyperv.discovery.HyperVDiscoveryUtil;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.util.VirtualLogger;

import java.util.Map;
import java.util.Properties;

public class HyperVTask {
	
	private static HyperVTask hypervTask = null;

	/**
	 * Synchronized so that concurrent first calls create a single instance, and the library load
	 * in the constructor runs once.
	 */
	public static synchronized HyperVTask getInstance()  {
		if (hypervTask == null) {
			hypervTask = new HyperVTask();
		}
		return hypervTask;
	}
	
	private HyperVTask()
	{
		// On other systems the instance is still created, but the native library is not loaded.
		if (System.getProperty("os.name").indexOf("Windows") == -1) {
			VirtualLogger.logHyperVError(1,
					"******HyperVTask cannot be instantiated since OS is not Windows.*******");
		} else {
				 System.loadLibrary("HyperVTask");
			}
	}
	
	/**
	 * Implemented in the HyperVTask native library; domainName, userName and password receive the
	 * three parts of the credential array, and requestState is the target state.
	 */
	public native boolean performTask(String deviceHostName, String domainName, String userName, String password,
			String namespace, String wmiQuery, boolean isResourceLocalHost, int requestState) throws WMIDataException;

	public void executeHyperVTask(String moName,Boolean isManaged, int taskID) throws Exception {
		 if (!isManaged) {
			 VirtualLogger.logHyperVError(1,"Cannot proceed with performing the task since the VM "+moName+" is unmanaged" );
			 throw new HyperVTaskException(NmsUtil.GetString("webclient.wf.task.unmanage"));
		 }
		Map<String, String> vmDetails = HyperVUtil.getInstance().getVMDetails(moName);
		String hostMOName="",managed="",vmUUID="";
		// The map is used only when it has exactly three entries; otherwise hostMOName stays empty
		// and the parent check below rejects the request.
		if(vmDetails != null && vmDetails.size() == 3)
		{
				hostMOName=vmDetails.get("hostmoname");
				managed=vmDetails.get("ishostmanaged");
				vmUUID=vmDetails.get("vmUUID");
		}
		if(hostMOName!=null && hostMOName.equals("")) {
			VirtualLogger.logHyperVError(1,"Parent does not exist for "+moName );
			throw new HyperVTaskException(NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed"));
		}

		// Only the literal "false" blocks the task; a null or any other value lets it continue.
		if( managed!=null && managed.equals("false") )
		{
			VirtualLogger.logHyperVError(1,"Cannot proceed with performing the task since corresponding Host "+hostMOName+" is unmanaged" );
			throw new HyperVTaskException(NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed"));
		}
			// All later discovery and native calls target this poll-using machine name rather than
			// hostMOName.
			String collectMachineName = APIUtil.getInstance().getPollUsing(hostMOName);
			Properties props = HyperVUtil.getInstance().getAssociatedHyperVHostCredential(hostMOName);
			if (props == null){
					 VirtualLogger.logHyperVError(1,"no credential associated with the server "+hostMOName);
			       throw new HyperVTaskException(NmsUtil.GetString("webclient.map.bulkCredentialTest.noCredential"));
		    	}
		String hyperVType = HyperVDiscoveryUtil.getInstance().getHyperVType(collectMachineName, props);
				
		Map<String, String> isVMExist =  HyperVDiscoveryUtil.getInstance().isVMExistInEnvironment(collectMachineName, props, hyperVType, vmUUID);
		// With these defaults a null or incomplete result map fails the Hyper-V check below,
		// because "FALSE" is not "TRUE".
		String isHyperV="FALSE", doesVMExist="FALSE";
		// power states: 2 = on, 3 = off; task IDs: 12 = power on, 13 = power off
		int existingPowerState = 2;
		if(isVMExist != null && isVMExist.size() == 3)
		{
			isHyperV	= isVMExist.get("isHyperV");
			doesVMExist   = isVMExist.get("vmExist");
			// A missing or non-numeric EnabledState makes parseInt throw NumberFormatException;
			// this line is outside the try, so that exception propagates unchanged.
			existingPowerState = Integer.parseInt(isVMExist.get("EnabledState"));
		}
		if(isHyperV !=null && !isHyperV.equals("TRUE"))
		{
			VirtualLogger.logHyperVError(1,collectMachineName+" is not a HyperV Server");
			throw new HyperVTaskException(NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed"));
		}

		if(doesVMExist !=null && !doesVMExist.equals("TRUE"))
		{
			VirtualLogger.logHyperVError(1,"This VM does not exist in " +collectMachineName);
			throw new HyperVTaskException(NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed"));
		}

		// Example: taskID 12 with EnabledState 2 is rejected as already on; a state other than 2
		// or 3 passes both checks.
		if(existingPowerState== 2 && taskID == 12)
		{
			VirtualLogger.logHyperVError(1,"This VM is already in powerOn state" );
			throw new HyperVTaskException(NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed"));
		}

		if(existingPowerState== 3 && taskID == 13)
		{
			VirtualLogger.logHyperVError(1,"This VM is already in powerOff state" );
			throw new HyperVTaskException(NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed"));
		}

		String credentialArray[] = WMIDataFetcherUtil.getDomainUsernPwd((String) props.get("userName"), (String)props.get("password"));
		String nameSpace = "ROOT\\VIRTUALIZATION\\V2";
		// V2 is the default namespace; only the HYPERV1 type, compared case-insensitively,
		// switches to the older one.
		if (hyperVType.equalsIgnoreCase("HYPERV1"))
		nameSpace = "ROOT\\VIRTUALIZATION";
	
		WindowsScriptExecuter wse = new WindowsScriptExecuter();
		// Whether the poll machine is the local host is passed to the native call as
		// isResourceLocalHost.
		Boolean isLocalHost = wse.isResourceLocalHost(collectMachineName);
		wse = null;

		String wmiQuery="SELECT * FROM Msvm_ComputerSystem WHERE NAME='"+vmUUID+"'";
			
		try {
			// Any taskID other than 12 or 13 keeps requested state 2 and an empty task name, so it
			// is sent as a power-on.
			int requestStateOfVM = 2;
			String taskName="";
		if(taskID == 12)
		   {
				taskName="Power On";
				requestStateOfVM = 2;
		   }else if(taskID == 13)
		{
			taskName="Power Off";
			requestStateOfVM = 3;
		}
		Boolean taskSuccessful = performTask(collectMachineName, credentialArray[0], credentialArray[1], credentialArray[2], nameSpace, wmiQuery,isLocalHost,requestStateOfVM);
		// The HyperVTaskException thrown on a false return is caught by the generic catch below
		// and replaced with one that carries the same message.
		if(!taskSuccessful)
		{
			VirtualLogger.logHyperVError(1,"The task is not executed successfully (Native method returned false)");
			throw new HyperVTaskException(NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed"));
		}else
		{
			// Success is also written through the error logger at level 1.
			VirtualLogger.logHyperVError(1,taskName+" task has been executed successfully for requestState "+requestStateOfVM);
		}
		
		} catch (WMIDataException wde) {

			String errCode = wde.getErrorCode();
			String errMsg = wde.getMessage();

			// When the error code maps to a known message, that message replaces the exception's
			// own before logging; otherwise the original message is logged.
			if (errCode != null) {
				errMsg = WMIDataFetcherUtil.getErrorMsgForErrorCode(errCode);
				if (errMsg != null) {
					wde.setMessage(errMsg);
				}
			}
			VirtualLogger.logHyperVError(1,"Error code = " + errCode + " Error Message = " + errMsg);
			VirtualLogger.logHyperVError(1,"Exception while performing hyperv task ", wde);
			throw new HyperVTaskException(NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed"));			
		} catch (Exception ex) {
			// Any other exception, including the one from the false-return branch, becomes a new
			// HyperVTaskException with the generic failure message, without the original cause.
			throw new HyperVTaskException(NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed"));			             
		
		}
		
	}
	
/**
 * Non-static inner class, so it is created from HyperVTask instance code such as
 * executeHyperVTask.
 */
public class HyperVTaskException extends Exception {
		
		 	public HyperVTaskException(String message) {
		 		    super(message);
		 	}  
		}


}
