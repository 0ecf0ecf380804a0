/*
 * Handles batches of virtual-infrastructure event rows through one shared observer obtained from
 * getInstance. Each row is a Map keyed by strings such as eventGroup and monitorSource.
 * processVMotionEvents walks the rows in order and, by group, does one of two things. For VM
 * delete, VM rename and datastore delete or rename it updates stored inventory at once. For other
 * groups it records work for after the loop: the monitor sources to rediscover and, for VMOTION
 * rows, the moved VMs grouped by monitor source. After the loop it notifies ID providers if a
 * datastore row succeeded, migrates the collected VMs and notifies again, then rediscovers each
 * recorded source once.
 */
package com.calvodex.opmanager.vservers.events;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.vservers.dataproviders.DefaultIdProvider;
import com.calvodex.opmanager.vservers.discovery.VIDiscoveryUtil;
import com.calvodex.opmanager.vservers.discovery.VIRediscoveryHandler;
import com.calvodex.opmanager.vservers.util.VIEntityUtil;
import com.calvodex.opmanager.vservers.util.VMMonitorDBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class VMotionEventObserver implements VIEventObserver{

		/**
		 * Lazily created single instance, built on the first getInstance call.
		 */
		private static VMotionEventObserver vEvtObsr = null;

		private VMotionEventObserver(){
		}

		/**
		 * Synchronized, so concurrent first calls create only one instance.
		 */
		public static synchronized VMotionEventObserver getInstance (){
			if (vEvtObsr == null){
				vEvtObsr = new VMotionEventObserver();
			}
			return vEvtObsr;
		}

		private void processVMotionEvents(List<Map> eventsList){
                        //Monitor sources (hosts / vCenters) which have to be rediscovered.
                        ArrayList<String> rediscoverHosts = new ArrayList<String>(5);
			Map currRow = null;
			String group = null;
			String viEventType = null;
                        Properties vmProp = null;
                        // Set by successful datastore delete or rename rows, so
                        // DefaultIdProvider.notifyIDProviders runs once after the whole batch
                        // rather than once per row.
                        boolean notifyIDProviders=Boolean.FALSE;
                        long startTime=System.currentTimeMillis();
			// Stays null unless a VMOTION row arrives, which is how the step after the loop knows
			// whether to migrate anything. It maps monitorSource to a list of Properties holding
			// VM_NAME, SRC_HOST and DEST_HOST.
			HashMap<String,ArrayList> migratedVMProps=null;
				
			for (int i = 0, numRows = eventsList.size(); i < numRows; i++){
				currRow = eventsList.get(i);
				group = (String) currRow.get("eventGroup");
				viEventType = (String) currRow.get("eventName");
				// Each row has its own try, so an exception in one row is logged and the loop goes
				// on with the next row.
				try{
					OpManagerLogger.printLog(4,"[vimonitor.info] VMotionEventObserver -> received event : type : "+viEventType+" details : "+currRow+" GROUP : "+group);
					if("VMOTION".equals(group)){
						if(migratedVMProps==null){
							migratedVMProps=new HashMap<String,ArrayList>();
						}
                                                String vhostName = (String)currRow.get("sourceHost");
                                                String vmName = (String)currRow.get("vmName");
						String destHostName=(String)currRow.get("destinationHost");

                                                String monitorDNSName = (String)currRow.get("monitorSource");

                                                // Properties.setProperty stores through
                                                // Hashtable.put, so a null vmName, sourceHost or
                                                // destinationHost throws NullPointerException here
                                                // and the catch below drops the row.
                                                vmProp =new java.util.Properties();
                                                vmProp.setProperty("VM_NAME",vmName);
                                                vmProp.setProperty("SRC_HOST",vhostName);
                                                vmProp.setProperty("DEST_HOST",destHostName);
						// Rows from the same monitor source share one list; e.g. two VMOTION rows
						// from source A and one from B give {A:[p1,p2], B:[p3]}.
						ArrayList vmPropList=migratedVMProps.get(monitorDNSName);

						if(vmPropList==null){
							vmPropList=new ArrayList();
						}
						vmPropList.add(vmProp);
						migratedVMProps.put(monitorDNSName,vmPropList);
						OpManagerLogger.printLog(1,"[vimonitor.info] Migrate Event received through vCenter VMotionEventObserver -> received event : type : "+viEventType+" details : "+currRow+" GROUP : "+group);
						String agentDNSName = (String)currRow.get("monitorSource");
						// The contains check keeps each source once in the rediscovery list,
						// however many rows name it.
						if(!rediscoverHosts.contains(agentDNSName)){
                                                   	rediscoverHosts.add(agentDNSName); 
                                                }
					}else if("VM_ADD".equals(group)){
						String agentDNSName = (String)currRow.get("monitorSource");
						if(!rediscoverHosts.contains(agentDNSName)){
							rediscoverHosts.add(agentDNSName);
                                               }
					}else if("VM_DELETE".equals(group)){
						String vmName=(String)currRow.get("vmName");
                                                String vHostName=(String)currRow.get("hostName");
					        String agentDNSName = (String)currRow.get("monitorSource");
						// The VM's inventory entry is updated at once, while the full rediscovery
						// of its source waits until after the loop.
						VIEntityUtil.checkAndUpdateVMInventoryProp(vmName,vHostName,agentDNSName);
						if(!rediscoverHosts.contains(agentDNSName)){
                                                     rediscoverHosts.add(agentDNSName);
                                                }
					}else if("VM_RENAME".equals(group)) {
						String newVMName=(String)currRow.get("vmName");
						String vHostName =(String)currRow.get("hostName");
						String oldVMName=(String)currRow.get("oldVmName");
                        // A new name ending in .vmx is treated as a path, not a VM name, and the
                        // method returns. The remaining rows, the ID-provider notification,
                        // migration and rediscovery are then all skipped for this batch. A null
                        // vmName throws here and is handled as a per-row error.
                        if (!newVMName.endsWith(".vmx")){
                        VMMonitorDBUtil.updateVMName(vHostName,oldVMName,newVMName);
                        }
                        else {
                        OpManagerLogger.printLog(1, "[vimonitor.exception] Received VM Name as VM Path name :: "+newVMName);
                        return;
                        }
					}else if ("HOST_ADDED".equals(group)){
						String agentDNSName = (String)currRow.get("monitorSource");
						if(!rediscoverHosts.contains(agentDNSName)){
                                                    rediscoverHosts.add(agentDNSName);
                                                }
					}else if("DS_DELETE".equals(group)){
						// hostName is read only when isHostSpecific is the string TRUE; otherwise
						// vHName stays null when passed to removeDatastoreDetails.
						String isHostSpecific=(String)currRow.get("isHostSpecific");
						String removedDSName=(String)currRow.get("datastoreName");
						String vHName=null;
						if ("TRUE".equals(isHostSpecific)){
							vHName=(String)currRow.get("hostName");
						}
						String agtDNSName = (String)currRow.get("monitorSource");
						VIEntityUtil.removeDatastoreDetails(removedDSName,vHName,agtDNSName);
						notifyIDProviders = Boolean.TRUE;
					}else if("DS_CREATE".equals(group)){
						String agentDNSName = (String)currRow.get("monitorSource");
						if(!rediscoverHosts.contains(agentDNSName)){
                                                	rediscoverHosts.add(agentDNSName);
                                                }
					}else if ("DS_RENAME".equals(group)){
						String oldDSName=(String)currRow.get("oldDSName");
						String newDSName=(String)currRow.get("newDSName");
						String agentDNSName = (String)currRow.get("monitorSource");
						VMMonitorDBUtil.updateDatastoreName(oldDSName,newDSName,agentDNSName);
						notifyIDProviders = Boolean.TRUE;
					}
				}catch(Exception ex){
					OpManagerLogger.printErr(1,"[vimonitor.exception] Error occured in vmotion observer : "+currRow,ex);
				}
			}
               		// Runs before the migration step, which notifies the providers again itself.
               		if(notifyIDProviders){
				DefaultIdProvider.notifyIDProviders();
			}

	// migrate the vms collected from the vMotion events
	if(migratedVMProps!=null){
		 // A null or empty result skips migrateVirtualMachines, but the providers are still
		 // notified afterwards.
		 List<Map> listToRediscover=VIEntityUtil.constructMigratedVMDetails(migratedVMProps);
						
		if(listToRediscover!=null && listToRediscover.size()!=0){
			VIDiscoveryUtil.migrateVirtualMachines(listToRediscover,Boolean.TRUE,Boolean.TRUE);
		}
                DefaultIdProvider.notifyIDProviders();					
	}

               // Rediscovery comes last, after all stored updates and migrations for the batch,
               // and sources are handled in the order they were first seen.
               for(String agentDNSName:rediscoverHosts){
                      OpManagerLogger.printLog(2,"[vimonitor.exception] Re-discover has been triggered for the host/vCenter :"+agentDNSName+" due to vMotion event ");
                      VIRediscoveryHandler.getInstance().rediscover(agentDNSName);
               }
	}

				@Override
				public void viEventUpdate (List<Map> eventsList){
					processVMotionEvents(eventsList);
				}

				@Override
				public void viEventUpdate (String evtType, Map evtDetails){
					// Wraps one event in a list so it takes the same batch path; evtType is not
					// read, because the group comes from evtDetails.
					List<Map> eventsList = new ArrayList<Map>(2);
					eventsList.add(evtDetails);
					processVMotionEvents(eventsList);
				}
			}
