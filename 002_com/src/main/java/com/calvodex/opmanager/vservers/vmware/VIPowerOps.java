/*
 * Runs power operations on a VMware virtual machine and waits until the server reports the
 * resulting task finished. doPowerOps resolves the VM's agent and stored reference ID. performTask
 * then reads the current power state, rejects operations that do not fit it, and starts the
 * matching vim25 call. Calls that return a task reference are followed by waitForTask, which
 * watches the task through a property collector filter until its state reaches success or error.
 * User-facing failures are turned into VIPowerOpsException with a localized message.
 */
package com.calvodex.opmanager.vservers.vmware;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.vservers.poll.vmware.VMWareSessionHandler;
import com.calvodex.opmanager.vservers.util.VICredentialUtil;
import com.calvodex.opmanager.vservers.util.VMMonitorDBUtil;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.InvalidPowerState;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NoPermission;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.ObjectUpdateKind;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyChangeOp;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.ToolsUnavailable;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VirtualMachinePowerState;

import java.rmi.RemoteException;
import java.text.MessageFormat;

public class VIPowerOps {


    /**
     * Operation codes run 0 to 6: power off, power on, suspend, reset, shutdown, reboot, standby.
     * If no MOR id is stored for the VM, the method returns with no action and no error.
     * VIPowerOpsException from the helpers passes through unchanged, and unchecked exceptions are
     * not wrapped.
     */
    public void doPowerOps(String viName, int operation) throws VIPowerOpsException {

        try {
            OpManagerDBUtil.getInstance();
            String deviceName = VICredentialUtil.getAgentDNSNameForVirtualDevice(viName);
            VimPortType service = getVimService(deviceName);
            ServiceContent sContent = VMWareSessionHandler.getInstance().getServiceContent(deviceName);
            // The VM's stored properties supply its vim25 reference ID under MOR_ID_LABEL.
            String morId = (String) VMMonitorDBUtil.getVMProps(viName).get(VIConstants.MOR_ID_LABEL);

            if(morId != null) {
                ManagedObjectReference moRef = new ManagedObjectReference();
                moRef.setType(VIConstants.VM_ENTITY_TYPE);
                moRef.setVal(morId);

                performTask(service, sContent, moRef, operation);
            }
        }
        catch(InvalidPowerState ips) {
            throw new VIPowerOpsException(getInvalidStateMessage(operation));
        }
        catch(NoPermission np) {
            throw new VIPowerOpsException(NmsUtil.GetString("webclient.vimonitor.powerops.noprivilege"));
        }
        catch(ToolsUnavailable tu) {
                 // The message is formatted with the VM name as its argument.
                 tu.printStackTrace();
            throw new VIPowerOpsException(MessageFormat.format(NmsUtil.GetString("webclient.vimonitor.powerops.toolsnotinstalled"), viName));
        }
        catch(RemoteException ex) {
            ex.printStackTrace();
            throw new VIPowerOpsException(NmsUtil.GetString("webclient.vimonitor.powerops.connectionfailed"));
        }
    }

    /**
     * Reads the single runtime.powerState property. The result is null if the server returns no
     * value, and null matches none of the state checks in performTask.
     */
    private VirtualMachinePowerState getPowerState(VimPortType service, ServiceContent sContent, ManagedObjectReference moRef) throws RemoteException {

        return (VirtualMachinePowerState)getProperties(service, sContent, moRef, new String[] {"runtime.powerState"})[0];
    }

    /**
     * InvalidLogin becomes a login-failed message naming the device; any other failure while
     * getting the service becomes the generic connection-failed message.
     */
    private VimPortType getVimService(String deviceName) throws VIPowerOpsException {
        try {
            return VMWareAPIUtil.getVimService(deviceName);
        } catch (InvalidLogin il) {
              throw new VIPowerOpsException(MessageFormat.format(NmsUtil.GetString("Login failed for {0}"),deviceName));
        }  catch (Exception ex) {
              ex.printStackTrace();
              throw new VIPowerOpsException(NmsUtil.GetString("webclient.vimonitor.powerops.connectionfailed"));
        }
    }

    /**
     * Maps an operation code to its already-in-that-state message; codes outside 0 to 6 return an
     * empty string.
     */
    private String getInvalidStateMessage(int operation) {
        switch(operation) {
            case 0: // power off
                return NmsUtil.GetString("webclient.vimonitor.powerops.alreadypoweredoff");
            case 1: // power on
                return NmsUtil.GetString("webclient.vimonitor.powerops.alreadypoweredon");
            case 2: // suspend
                return NmsUtil.GetString("webclient.vimonitor.powerops.alreadysuspended");
            case 3: // reset
                return NmsUtil.GetString("webclient.vimonitor.powerops.alreadyinreset");
            case 4: // shutdown
                return NmsUtil.GetString("webclient.vimonitor.powerops.alreadyinshutdown");
            case 5: // reboot
                return NmsUtil.GetString("webclient.vimonitor.powerops.alreadyinreboot");
            case 6: // standby
                return NmsUtil.GetString("webclient.vimonitor.powerops.alreadyinstandby");
        }
        return "";
    }

    /**
     * The power state is read once before the switch, so every check rests on that snapshot. Power
     * off, power on, suspend and reset return a task reference and are waited on. Shutdown, reboot
     * and standby are guest calls whose return is not kept, so mor stays null and the method
     * returns as soon as the call does. An unknown code matches no case and does nothing. Example:
     * code 2 on a poweredOff VM throws the poweredoff message before any call is made.
     */
    private void performTask(VimPortType service, ServiceContent sContent, ManagedObjectReference moRef, int operation) throws RemoteException, VIPowerOpsException {
        ManagedObjectReference mor = null;
        VirtualMachinePowerState powerState = getPowerState(service, sContent, moRef);
        switch(operation) {

            case 0: // power off
                              if (powerState == VirtualMachinePowerState.poweredOff) {
                                  throw new VIPowerOpsException(getInvalidStateMessage(operation));
                              }
                              else if (powerState == VirtualMachinePowerState.suspended) {
                                  throw new VIPowerOpsException(NmsUtil.GetString("webclient.vimonitor.powerops.invalidstate.suspended"));
                                  }
                              mor = service.powerOffVM_Task(moRef);
                              break;

            case 1: // power on
                              if (powerState == VirtualMachinePowerState.poweredOn) {
                                  throw new VIPowerOpsException(getInvalidStateMessage(operation));
                              }
                              mor = service.powerOnVM_Task(moRef, null);
                              break;

            case 2: // suspend
                              if(powerState == VirtualMachinePowerState.suspended) {
                                  throw new VIPowerOpsException(getInvalidStateMessage(operation));
                              }
                              else if (powerState == VirtualMachinePowerState.poweredOff) {
                                  throw new VIPowerOpsException(NmsUtil.GetString("webclient.vimonitor.powerops.invalidstate.poweredoff"));
                              }
                              mor = service.suspendVM_Task(moRef);
                              break;

            case 3: // reset
                              // Reset and reboot are allowed in any state except suspended and
                              // poweredOff, and the refusal message is formatted with the current
                              // state.
                              if ((powerState != VirtualMachinePowerState.suspended) && (powerState != VirtualMachinePowerState.poweredOff)) {
                                  mor = service.resetVM_Task(moRef);
                              }
                              else {
                                  throw new VIPowerOpsException(MessageFormat.format(NmsUtil.GetString("webclient.vimonitor.powerops.invalidstate"), powerState));
                              }
                              break;

            case 4: // shutdown
                              if(powerState == VirtualMachinePowerState.poweredOff) {
                                  throw new VIPowerOpsException(getInvalidStateMessage(operation));
                              }
                              else if (powerState == VirtualMachinePowerState.suspended) {
                                  throw new VIPowerOpsException(NmsUtil.GetString("webclient.vimonitor.powerops.invalidstate.suspended"));
                              }
                              service.shutdownGuest(moRef);
                              break;

            case 5: // reboot
                              if ((powerState != VirtualMachinePowerState.suspended) && (powerState != VirtualMachinePowerState.poweredOff)) {
                                  service.rebootGuest(moRef);
                              }
                              else {
                                  throw new VIPowerOpsException(MessageFormat.format(NmsUtil.GetString("webclient.vimonitor.powerops.invalidstate"), powerState));
                              }
                              break;

            // Standby is issued without a state check.
            case 6: // standby
                              service.standbyGuest(moRef);
        }
        if (mor != null) {
            waitForTask(service, sContent, mor, moRef);
        }
    }

    /**
     * Builds a filter spec with one object and one type for moRef and fetches the named paths with
     * retrieveProperties. Each returned property goes to the index of the path with the same name,
     * so the result lines up with properties, and paths the server does not return stay null.
     * Example: {"runtime.powerState"} yields a one-element array holding the state.
     */
    private Object[] getProperties(VimPortType service, ServiceContent sContent, ManagedObjectReference moRef, String[] properties) throws RuntimeFault, RemoteException {

        PropertySpec pSpec = new PropertySpec();
        pSpec.setType(moRef.getType());
        pSpec.setPathSet(properties);
        ObjectSpec oSpec = new ObjectSpec();
        oSpec.setObj(moRef);
        PropertyFilterSpec pfSpec = new PropertyFilterSpec();
        pfSpec.setPropSet(new PropertySpec[] { pSpec });
        pfSpec.setObjectSet(new ObjectSpec[] { oSpec });
        ObjectContent[] objectContents = service.retrieveProperties(sContent.getPropertyCollector(), new PropertyFilterSpec[] { pfSpec });
        Object[] ret = new Object[properties.length];

        if (objectContents != null) {
          for (int i = 0; i < objectContents.length; i++) {
            ObjectContent objectContent = objectContents[i];
            DynamicProperty[] props = objectContent.getPropSet();
            if (props != null) {
              for (int j = 0; j < props.length; j++) {
                DynamicProperty prop = props[j];
                for (int p = 0; p < ret.length; p++) {
                  if (properties[p].equals(prop.getName())) {
                    ret[p] = prop.getVal();
                  }
                }
              }
            }
          }
        }
        return ret;
    }

    /**
     * Watches info.state and info.error on the task and stops once the tracked state equals
     * success or error. results holds filter values in path order, so results[0] is info.state.
     * Any value other than success, including error, becomes the operation-failed exception.
     */
    private void waitForTask(VimPortType service, ServiceContent sContent, ManagedObjectReference mor, ManagedObjectReference moRef) throws RemoteException, VIPowerOpsException {
        //FIXME : Handle all error scenarios!
        Object[] results = waitForValues(mor, moRef, service, sContent, new String[] {"info.state", "info.error"}, new String[] {"state"}, new Object[][] {{TaskInfoState.success, TaskInfoState.error }});
        if (!results[0].equals(TaskInfoState.success)) {
            throw new VIPowerOpsException(NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed"));
        }
    }

    /**
     * Registers a property collector filter on objmor for filterProps, then loops on
     * waitForUpdates until some endWaitProps value equals one of its expected values. Each call
     * passes the version from the previous update set, starting from an empty one, so each pass
     * receives only changes made since the last. Every property change is applied to both endVals
     * and filterVals. After a normal exit the filter is destroyed, and filterVals, the latest
     * value of each watched path, is returned.
     */
    private Object[] waitForValues(ManagedObjectReference objmor, ManagedObjectReference entityRef, VimPortType service, ServiceContent sContent, String[] filterProps, String[] endWaitProps, Object[][] expectedVals) throws RemoteException, VIPowerOpsException {
        String version = "";
        Object[] endVals = new Object[endWaitProps.length];
        Object[] filterVals = new Object[filterProps.length];

        PropertyFilterSpec spec = new PropertyFilterSpec();
        spec.setObjectSet(new ObjectSpec[1]);
        spec.getObjectSet()[0] = new ObjectSpec();
        spec.getObjectSet()[0].setObj(objmor);
        spec.setPropSet(new PropertySpec[1]);
        spec.getPropSet()[0] = new PropertySpec();
        spec.getPropSet()[0].setPathSet(filterProps);
        spec.getPropSet()[0].setType(objmor.getType());
        spec.getObjectSet()[0].setSelectSet(null);
        spec.getObjectSet()[0].setSkip(Boolean.FALSE);

        // The last argument asks for partial updates, so changes arrive per property rather than
        // as whole objects.
        ManagedObjectReference filterSpecRef = service.createFilter(sContent.getPropertyCollector(), spec, true);
        boolean reached = false;

        UpdateSet updateset = null;
        PropertyFilterUpdate[] filterUpdates = null;
        PropertyFilterUpdate filterUpdate = null;
        ObjectUpdate[] objectUpdates = null;
        ObjectUpdate objectUpdate = null;
        PropertyChange[] propChanges = null;
        PropertyChange propChange = null;

        while(!reached) {
            try {
                updateset = service.waitForUpdates(sContent.getPropertyCollector(), version);
            }
            catch(Exception e) {
                // Any failure while waiting is reported with the generic unknown-error message.
                throw new VIPowerOpsException(NmsUtil.GetString("webclient.general.unknownerror"));
            }
            version = updateset.getVersion();
            if (updateset != null && updateset.getFilterSet() != null) {
                filterUpdates = updateset.getFilterSet();
                filterUpdate = null;
                for (int fi = 0; fi < filterUpdates.length; fi++) {
                    filterUpdate = filterUpdates[fi];
                    objectUpdates = filterUpdate.getObjectSet();
                    objectUpdate = null;
                    propChanges = null;
                    for (int oi = 0; oi < objectUpdates.length; oi++) {
                        objectUpdate = objectUpdates[oi];
                        // Modify, enter and leave updates carry changes to apply; other kinds are
                        // ignored.
                        if (objectUpdate.getKind() == ObjectUpdateKind.modify || objectUpdate.getKind() == ObjectUpdateKind.enter || objectUpdate.getKind() == ObjectUpdateKind.leave) {
                            propChanges = objectUpdate.getChangeSet();
                            for (int ci = 0; ci < propChanges.length; ci++) {
                                propChange = propChanges[ci];
                                updateValues(endWaitProps, endVals, propChange);
                                updateValues(filterProps, filterVals, propChange);
                            }
                        }
                    }
                }

                Object expctdval = null;
                // reached is only ever set true, and both loops stop as soon as it is; endVals[i]
                // is compared against row i of expectedVals. Example: with endWaitProps {"state"}
                // and expected {success, error}, an update setting info.state to running keeps
                // waiting, and one setting it to success ends the loop.
                for (int chgi = 0; chgi < endVals.length && !reached; chgi++) {
                    for (int vali = 0; vali < expectedVals[chgi].length && !reached; vali++) {
                        expctdval = expectedVals[chgi][vali];
                        reached = expctdval.equals(endVals[chgi]) || reached;
                    }
                }
            }
        }
        service.destroyPropertyFilter(filterSpecRef);
        return filterVals;
    }

    /**
     * Matches by substring, not equality: a change named info.state updates both a "state" key and
     * an "info.state" key. A remove operation stores an empty string in place of a value.
     */
    private void updateValues(String[] propNames, Object[] values, PropertyChange propertychange) {
        for (int i = 0; i < propNames.length; i++) {
            if (propertychange.getName().lastIndexOf(propNames[i]) >= 0) {
                if (propertychange.getOp() == PropertyChangeOp.remove) {
                    values[i] = "";
                } else {
                    values[i] = propertychange.getVal();
                }
            }
        }
    }

    /**
     * Carries the user-facing failure messages; as an inner class, each instance belongs to an
     * enclosing VIPowerOps.
     */
    public class VIPowerOpsException extends Exception {

        public VIPowerOpsException(String message, Throwable cause) {
            super(message, cause);
        }

        public VIPowerOpsException(String message) {
            super(message);
        }

        public VIPowerOpsException(Throwable cause) {
            super (cause);
        }
    }
}
