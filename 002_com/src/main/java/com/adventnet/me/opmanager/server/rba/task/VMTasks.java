/*
 * Runs virtual-machine and host actions from a runbook task or a direct call: a task-type number
 * picks a VMTask from operMap, and its operation code decides in performTask whether to refresh
 * datastores, reconnect or disconnect a host, drive a Hyper-V VM, or issue a power operation.
 * executeTask accepts devices whose virtual type contains VMware or equals HyperV-VM, but rejects
 * vCenter. It accepts any other device only when the database holds exactly one matching VI entity
 * row, and it reports each outcome as a task log. executeVMTask skips those checks and reports
 * through a map. Except after a Hyper-V failure, it removes the device's entry from the shared
 * VMwareUtil vTaskMap.
 */
package com.adventnet.me.opmanager.server.rba.task;

import com.adventnet.me.opmanager.server.rba.RBExecutionResult;
import com.adventnet.me.opmanager.server.rba.RunBookTask;
import com.adventnet.me.opmanager.server.rba.TaskInput;
import com.adventnet.me.opmanager.server.rba.TaskLog;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.hyperv.HyperVTask;
import com.calvodex.opmanager.virtual.vmware.VICommonTask;
import com.calvodex.opmanager.vservers.vmware.VIPowerOps;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.calvodex.opmanager.vservers.util.VMMonitorDBUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class VMTasks extends AbstractExecution {
	
	public static final int POWER_ON = 1;
	public static final int POWER_OFF = 2;
	public static final int SUSPEND = 3;
	public static final int RESET = 4;
	public static final int SHUTDOWN_GUEST = 5;
	public static final int REBOOT_GUEST = 6;
	public static final int STANDBY_GUEST = 7;
	public static final int DATASTORE_REFRESH = 8;
	public static final int RECONNECT_HOST = 9;
	public static final int DISCONNECT_HOST = 10;
	public static final int VM_SNAPSHOT = 11;
	public static final int HYPERV_VM_POWERON = 12;
	public static final int HYPERV_VM_POWEROFF = 13;
	
	// task type -> operation code passed on to the power/host/Hyper-V APIs
	Map<Integer, VMTask> operMap = null;
	/**
	 * The codes for 8, 9, 10, 12 and 13 equal their task-type constants, which lets performTask
	 * compare operation against those constants. The power codes differ: POWER_OFF (2) maps to 0
	 * and SUSPEND (3) maps to 2. Both Hyper-V entries reuse the VMware power-on and power-off
	 * messages.
	 */
	public VMTasks() {
		operMap = new HashMap<Integer, VMTask>() ;
		operMap.put(POWER_ON, new VMTask(POWER_ON, NmsUtil.GetString("webclient.workflow.vmtasks.poweredon")));
		operMap.put(POWER_OFF, new VMTask( 0, NmsUtil.GetString("webclient.workflow.vmtasks.poweredoff")));
		operMap.put(SUSPEND, new VMTask( 2, NmsUtil.GetString("webclient.workflow.vmtasks.suspended")));
		operMap.put(RESET, new VMTask( 3, NmsUtil.GetString("webclient.workflow.vmtasks.reset")));
		operMap.put(SHUTDOWN_GUEST, new VMTask( 4, NmsUtil.GetString("webclient.workflow.vmtasks.shutdown")));
		operMap.put(REBOOT_GUEST, new VMTask( 5, NmsUtil.GetString("webclient.workflow.vmtasks.reboot")));
		operMap.put(STANDBY_GUEST, new VMTask( 6, NmsUtil.GetString("webclient.workflow.vmtasks.standby")));
		operMap.put(DATASTORE_REFRESH, new VMTask( 8, NmsUtil.GetString("webclient.workflow.vmtasks.refreshdatastore")));
        operMap.put(RECONNECT_HOST, new VMTask( 9, NmsUtil.GetString("webclient.workflow.vmtasks.reconnecthost")));
        operMap.put(DISCONNECT_HOST, new VMTask(10, NmsUtil.GetString("webclient.workflow.vmtasks.disconnecthost")));
        operMap.put(VM_SNAPSHOT, new VMTask(11, NmsUtil.GetString("webclient.workflow.vmtasks.snapshot")));
        operMap.put(HYPERV_VM_POWERON, new VMTask( 12, NmsUtil.GetString("webclient.workflow.vmtasks.poweredon")));
        operMap.put(HYPERV_VM_POWEROFF, new VMTask( 13, NmsUtil.GetString("webclient.workflow.vmtasks.poweredoff")));
	}


	
	@Override
	public int executeTask(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) {
		
		// TASK_TYPE is parsed outside the try. A number with no map entry leaves vmTask null, and
		// the performTask call then ends in the catch-all as an unknown error.
		int taskType = Integer.valueOf(rbTask.definition.additionalProp.getProperty("TASK_TYPE"));
		VMTask vmTask = operMap.get(taskType);
		OpManagerObject devObj = rbTask.devObj;
		boolean exists = Boolean.FALSE;
		try {
			String virtualType = devObj.getVirtualType();
			if(virtualType != null && ((virtualType.indexOf("VMware") != -1) || (virtualType.equals("HyperV-VM")))) {
		        // A vCenter device passes the VMware test above, so it is turned away here with
		        // the not-supported message filled in with its category.
		        if(virtualType.equals("VMware-vCenter")) {
		            return result.addLog(rbTask, new TaskLog(ERROR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.workflow.vmtasks.refreshdatastore.notsupported"), devObj.getCategory())), 1);
		        }
				vmTask.performTask(devObj);
			}
			else {
				// Appending the numeric MOID to the query text selects the join rows for this
				// device.
				long moid = devObj.getMoID();
                String query = "SELECT count(*) FROM VIEntityMOMap vimap JOIN ManagedObject mo ON MOID = MO_ID JOIN VIEntity vie ON vie.ENTITY_ID = vimap.ENTITY_ID WHERE MO_ID = ";
                query = query + moid;
                exists= isVirtualDeviceExists(query);
                if(!exists) {
		    		return result.addLog(rbTask, new TaskLog(ERROR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.workflow.vmtasks.categorynotsupported"), devObj.getCategory())), 1);
		    	}
		    	else {
					vmTask.performTask(devObj);
		    	}
			}
		} catch (VIPowerOps.VIPowerOpsException voe) {
			// Known API failures report their own message; anything else prints a stack trace and
			// logs a generic text.
			return result.addLog(rbTask, new TaskLog(ERROR_STATUS, voe.getMessage()), 1);
		} catch (VICommonTask.VICommonTaskException vde) {
			return result.addLog(rbTask, new TaskLog(ERROR_STATUS, vde.getMessage()), 1);
		} catch (HyperVTask.HyperVTaskException ex) {
			return result.addLog(rbTask, new TaskLog(ERROR_STATUS, ex.getMessage()), 1);
		} catch (Exception e) {
			e.printStackTrace();
			return result.addLog(rbTask, new TaskLog(ERROR_STATUS, NmsUtil.GetString("webclient.general.unknownerror")), 1);
		}
		// Reached only when performTask returned normally; unlike each failure log, this one
		// passes no trailing 1.
		return result.addLog(rbTask, new TaskLog(CLEAR_STATUS, vmTask.success_msg));
	}

	/**
	 * Returns a map with "error" and/or "success". An unsupported category and VMware or generic
	 * failures still fall through and add "success", so callers must check "error" first. A
	 * Hyper-V failure returns early with only "error".
	 */
	public Map executeVMTask(OpManagerObject devObj, int taskType){
    	Boolean exists = Boolean.FALSE;
    	VMTask vmTask = operMap.get(taskType);
    	Map toRet = new HashMap();
    	try {
    		String virtualType = devObj.getVirtualType();
			if(virtualType != null && ( virtualType.indexOf("VMware") != -1 || virtualType.equals("HyperV-VM") )) {
				vmTask.performTask(devObj);
			}
			else {
				toRet.put("error",NmsUtil.GetString("webclient.workflow.vmtasks.categorynotsupported"));
			}
    	} catch (VIPowerOps.VIPowerOpsException voe) {
    		VMwareUtil.getInstance().vTaskMap.remove(devObj.getName());
    		toRet.put("error",voe.getMessage());
    	} catch (VICommonTask.VICommonTaskException vde) {
    		VMwareUtil.getInstance().vTaskMap.remove(devObj.getName());
    		toRet.put("error",vde.getMessage());
    	} catch(HyperVTask.HyperVTaskException ex) {
			toRet.put("error",ex.getMessage());
			return toRet;
		} catch (Exception e) {
    		VMwareUtil.getInstance().vTaskMap.remove(devObj.getName());
			e.printStackTrace();
			toRet.put("error",NmsUtil.GetString("webclient.general.unknownerror"));
		}
    	toRet.put("success", vmTask.success_msg);
    	// In the VMware and generic failure paths, the catch already removed this entry before
    	// control reaches here.
    	VMwareUtil.getInstance().vTaskMap.remove(devObj.getName());
    	return toRet;
    }
    /**
     * count starts at -1, so a failed query or an empty result gives false, and only a count of
     * exactly 1 gives true (0 or 2 rows both give false). Query errors are logged and swallowed,
     * but rs.close() can still throw SQLException.
     */
    public boolean isVirtualDeviceExists(String query) throws SQLException {
        ResultSet rs = null;
        int count = -1;
        boolean exists = false;
        try{
            rs = NmsUtil.relapi.query(query);
            if(rs.next()){
                count = rs.getInt(1);
            }
            }catch(Exception ex){
                     OpManagerLogger.printErr(1,"[vimonitor.exception] Error while executing the query :: "+query,ex);
        }
            finally{
            if(count == 1) exists = true;
            if(rs != null) rs.close();
        }
        return exists;
    }
    
	/**
	 * Pairs the operation code handed to the VMware, host or Hyper-V APIs with the localized
	 * message reported on success.
	 */
	class VMTask {
		
		int operation;
		String success_msg;

		VMTask(int operation, String msg){
			this.operation = operation;			
			this.success_msg = msg;
		}
		
		public void performTask(OpManagerObject devObj)  throws VIPowerOps.VIPowerOpsException, VICommonTask.VICommonTaskException, Exception {
			// Compares the mapped code, not the task type; this works because the datastore, host
			// and Hyper-V codes equal their constants.
			if(operation == DATASTORE_REFRESH) {
				String virtualType = devObj.getVirtualType();
				if(virtualType != null && virtualType.indexOf("VMware") != -1) {
					VICommonTask refreshdatastore = new VICommonTask();
					// Entity details are looked up by device name. When no ENTITY_TYPE comes back,
					// no refresh runs and the task still counts as successful.
					Properties entProps = VMwareUtil.getEntityDetails(devObj.getName());
                	Long entId = (Long)entProps.get("ENTITY_ID");
                	String entType = entProps.getProperty("ENTITY_TYPE");
                	if(entType != null) {
                		refreshdatastore.refreshDatastores(devObj.getName(), VMwareUtil.getEntityAssociatedDatastores(entId,entType));
                	}
				}else {
					try {
						// Non-VMware hosts use the vservers VICommonTask with datastores read by
						// MOID. Failures are logged with the DNS name and rethrown so the callers
						// report them.
						com.calvodex.opmanager.vservers.vmware.VICommonTask refreshdatastore = new com.calvodex.opmanager.vservers.vmware.VICommonTask();
						refreshdatastore.refreshDatastores(devObj.getName(), VMMonitorDBUtil.getDatastoreDetails(devObj.getMoID()));
					} catch (Exception ex) {
						OpManagerLogger.printErr(1,"[vimonitor.exception] Error on refreshing datastores of the host : "+ devObj.getDnsName(), ex);
						throw ex;
					}
				}
			}
            else if(operation == RECONNECT_HOST) {
                VICommonTask refreshdatastore = new VICommonTask();
                // Passes the host name with code 9 here, or code 10 for disconnect.
                refreshdatastore.connectHost(devObj.getName() , operation);
            }
            else if(operation == DISCONNECT_HOST) {
                VICommonTask refreshdatastore = new VICommonTask();
                refreshdatastore.disConnectHost(devObj.getName() , operation);            }
			else if(operation == HYPERV_VM_POWERON || operation == HYPERV_VM_POWEROFF)
			{
				// Hyper-V actions also pass the device's managed flag along with its name and code
				// 12 or 13.
				HyperVTask.getInstance().executeHyperVTask(devObj.getName(), devObj.getManaged(), operation);
			}
			else{
				// All remaining codes, snapshot (11) included, go to doPowerOps. Both branches
				// construct the vservers VIPowerOps, so SUSPEND sends code 2 either way.
				String virtualType = devObj.getVirtualType();
				if(virtualType != null && virtualType.indexOf("VMware") != -1) {
					VIPowerOps power = new VIPowerOps();
					power.doPowerOps(devObj.getName(),operation);
				}else {
					com.calvodex.opmanager.vservers.vmware.VIPowerOps power = new com.calvodex.opmanager.vservers.vmware.VIPowerOps();
					power.doPowerOps(devObj.getName(),operation);
				}
			}
		}

	}

}
