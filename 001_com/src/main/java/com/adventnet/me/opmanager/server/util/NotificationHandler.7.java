package com.adventnet.me.opmanager.server.util;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.opmanager.server.NotificationFilter;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.StringTokenizer;

/**
 * Maps an alert code to the matching column of one ProfileCriteria row and sends the notification
 * when that column allows it. Each branch follows one pattern: a DOWN-type code always qualifies,
 * and an UP-type code qualifies only when the row's CLEAR column is "yes". A column value of "all"
 * notifies, "no" blocks, and any other value is resolved against the rule list for that column.
 */
public class NotificationHandler
{
    private LogUser notificationLog = LogMgr.getLogUser("NOTIFLOGS");

    private String ONE_POLL="ONE POLL";
	private String ONE_POLL_CLEAR="ONE-POLL-CLEAR";
	private String THREE_POLL="THREE POLL";
	private String THREE_POLL_CLEAR="THREE-POLL-CLEAR";
	
	private String DEVICE_DOWN="DEVICE DOWN";
	private String DEVICE_DOWN_CLEAR="DEVICE-DOWN-CLEAR";
		
	CriteriaUtil util= null;

    // Decides, for one alert code, whether the profile criteria allow a notification and then dispatches it.
    public void checkAndNotify(Alert alert,String ac,String profileID,Long criteriaID,DataObject dataObj)
	{
		try
		{
				notificationLog.log("Severity and TimeWindow check has been passed for the ac :" + ac + " entity : "+ alert.getEntity() + " of source :" +
								alert.getSource() + " by profileId :" + profileID, 1);
		
				NotificationFilter nf = NotificationFilter.getInstance();
				NotificationHandler handler = NotificationHandler.getInstance();
				Row row = dataObj.getRow("ProfileCriteria");
				// Every UP or clear-type code is gated by this flag. When it is false, recoveries
				// never notify through their own branch and can only get through the trap fallback
				// at the end.
				boolean clearFlag = row.get("CLEAR").toString().equals("yes");
				boolean canNotify = false;
				String notify = null;
						
				String statusNotify = row.get("STATUSPOLL").toString();
			    // In the standard edition the branches guarded by this flag are skipped. Codes
			    // such as AD_*, MSSQL_*, URL* or Hardware* then fall through to the later branches
			    // and finally to the trap check.
			    boolean notABaseEdition = !NmsUtil.isOPMStandardEdition;
				if ( (ac.equals(ONE_POLL) || ac.equals(THREE_POLL) || ac.equals(DEVICE_DOWN)) && !statusNotify.equals("no"))
			    {		
						canNotify = util.checkStatusPollAndNotify(ac,statusNotify);
				}
				else if (clearFlag && ac.equals(ONE_POLL_CLEAR) && !statusNotify.equals("no"))//ONE-POLL CLEAR
				{		
						// A one-poll clear is allowed only if the ONE POLL status-poll criterion
						// is enabled.
						canNotify = util.checkStatusPollAndNotify(ONE_POLL,statusNotify);
				}
				else if (clearFlag && ac.equals(THREE_POLL_CLEAR) && !statusNotify.equals("no")) //THREE-POLL CLEAR
				{		
						// A three-poll clear is allowed if either the ONE POLL or the THREE POLL
						// criterion is enabled. This lets a clear follow whichever raise was sent.
						canNotify = util.checkStatusPollAndNotify(ONE_POLL,statusNotify) || util.checkStatusPollAndNotify(THREE_POLL,statusNotify);	
				}
				else if (ac.equals(DEVICE_DOWN_CLEAR) && clearFlag && !statusNotify.equals("no")) 
				{		
						// A device-down clear needs no status-poll check, only the clear flag and
						// a STATUSPOLL value other than "no".
						canNotify = true;	
				}
				else if (notABaseEdition && ac.startsWith( "AD_SERVICE" )) 
				{
                        if (ac.startsWith( "AD_SERVICE_DOWN" ) || (clearFlag && ac.startsWith( "AD_SERVICE_UP" ))) {
							notify = row.get("ADSERVICE").toString();
	                        if (notify.equals("all")) {
		                        canNotify = true;
	                        } else if (!notify.equals("no")) {
		                        canNotify = checkRule1(criteriaID, "ADServiceRuleList", "RULEID", ac, "_");
	                        }
						}
				}
	            else if (notABaseEdition && ac.startsWith( "AD_THRESHOLD" ))
		        {
		                if (ac.startsWith( "AD_THRESHOLD_DOWN" ) || (clearFlag && ac.startsWith( "AD_THRESHOLD_UP" ))) {
							notify = row.get("ADMONITOR").toString();
							if (notify.equals("all")) {
		                        canNotify = true;
	                        	} else if (!notify.equals("no")) {
		                        canNotify = checkRule1(criteriaID, "ADMonitorRuleList", "POLLEDDATANAME", ac, "_");
								}
				        }
                 }
				else if (notABaseEdition && ac.startsWith( "EXCHANGE_THRESHOLD" )) 
				{
                        if (ac.startsWith( "EXCHANGE_THRESHOLD_DOWN" ) || (clearFlag && ac.startsWith( "EXCHANGE_THRESHOLD_UP" ))) {
							notify = row.get("EXCHANGEMONITOR").toString();
	                        if (notify.equals("all")) {
		                        canNotify = true;
	                        } else if (!notify.equals("no")) {
		                        canNotify = checkRule1(criteriaID, "ExchangeMonitorRuleList", "POLLEDDATANAME", ac, "_");
	                        }
						}
				}
								else if (notABaseEdition && ac.toUpperCase().startsWith( "EXCHANGE_SERVICE" ))
                 {
                         if (ac.toUpperCase().startsWith( "EXCHANGE_SERVICE_DOWN" ) || (clearFlag && ac.toUpperCase().startsWith( "EXCHANGE_SERVICE_UP" ))) {
                            notify = row.get("EXCHANGESERVICE").toString();
                            if (notify.equals("all")) {
                                  canNotify = true;
                             } else if (!notify.equals("no")) {
                                  canNotify = checkRule1(criteriaID, "ExchangeServiceRuleList", "RULEID", ac, "_");
                            }
                      }
               }

	            else if (notABaseEdition && ac.startsWith( "MSSQL_THRESHOLD" )) 
	            {
	            		if (ac.startsWith( "MSSQL_THRESHOLD_DOWN" ) || (clearFlag && ac.startsWith( "MSSQL_THRESHOLD_UP" ))) {
            				notify = row.get("MSSQLMONITOR").toString();
                        	if (notify.equals("all")) {
	                              	canNotify = true;
                             	} else if (!notify.equals("no")) {
	                          		canNotify = checkRule1(criteriaID, "MSSQLMonitorRuleList", "POLLEDDATANAME", ac, "_");
							}
						}
            	}
				else if (notABaseEdition && ac.startsWith( "MSSQL_SERVICE" )) 
	            {
	            	if (ac.startsWith( "MSSQL_SERVICE_DOWN" ) || (clearFlag && ac.startsWith( "MSSQL_SERVICE_UP" ))) {
            				notify = row.get("MSSQLSERVICE").toString();
                        	if (notify.equals("all")) {
	                              	canNotify = true;
                             	} else if (!notify.equals("no")) {
	                          		canNotify = checkRule1(criteriaID, "MSSQLServiceRuleList", "RULEID", ac, "_");
							}
						}
            	} 
				else if(ac.startsWith("WINNT-SERVICE")) 
				{	
					if( ac.startsWith("WINNT-SERVICE-DOWN") || (clearFlag && ac.startsWith("WINNT-SERVICE-UP")))
					{
						notify = row.get("WINSERVICE").toString();
	                    if (notify.equals("all")) 
						{
		                    canNotify = true;
						} else if (!notify.equals("no")) {
		                    canNotify = checkRule(criteriaID, "NTServiceRuleList", "RULEID", ac, "_","NTSERVICES");               
		                }
                	}
 					if (canNotify)
                    {
                        // The code may hold several comma-separated tokens. The part after each
                        // token's last '_' is collected, so
                        // "WINNT-SERVICE-DOWN_a,WINNT-SERVICE-DOWN_b" gives "a,b". A token without
                        // '_' is copied whole. The trailing comma is removed before the value is
                        // stored.
                        StringTokenizer st = new StringTokenizer(ac, ",");
                        StringBuffer sb = new StringBuffer();
                        while(st.hasMoreTokens()){
                            String t = st.nextToken();
                            sb.append(t.substring(t.lastIndexOf("_")+1, t.length())).append(',');
                        }
                        if(sb.length() > 0){
                            alert.setUserProperty("ntServices",sb.deleteCharAt(sb.length()-1).toString());
                        }                
                    }

				} 
				else if(ac.startsWith("EVENTLOG-ALARM")) 
				{	
					if( ac.startsWith("EVENTLOG-ALARM-DOWN") || (clearFlag && ac.startsWith("EVENTLOG-ALARM-UP")))
					{
						notify = row.get("EVENTLOG").toString();
	                    if (notify.equals("all")) 
						{
		                    canNotify = true;
						} else if (!notify.equals("no")) {
		                    canNotify = checkRule(criteriaID, "EventLogRuleList", "RULEID", ac, "_","EVENTLOG");               
		                }
                	}
				} 
				else if (ac.startsWith( "SYSLOG-ALARM" )) 
				 {
	                     if (ac.startsWith( "SYSLOG-ALARM-DOWN" ) || (clearFlag && ac.startsWith( "SYSLOG-ALARM-UP" ))) {
	                           notify = row.get("SYSLOG").toString();
							   if (notify.equals("all")) {
	                                canNotify = true;
	                            } else if (!notify.equals("no")) {
	                                canNotify = checkRule3( criteriaID, "SysLogNotifyRuleList", "RULEID", ac, "_" );
	                            }
	                      }
				}
				 else if (notABaseEdition && ac.startsWith( "URL" )) 
				 {
					     if (ac.startsWith( "URL-DOWN" ) || (clearFlag && ac.startsWith( "URL-UP" ))) {
			                 notify = row.get("URL").toString();
							 if (notify.equals("all")) {
								 canNotify = true;
			                 } else if (!notify.equals("no")) {
			                    canNotify = checkRule2( criteriaID, "URLRuleList", "URLNAME", ac, "_" );
			                 }
					    }
				 }
	             else if (ac.startsWith("SERVICE")) 
				 {
				 	if (ac.startsWith("SERVICE-DOWN") || (clearFlag && ac.startsWith("SERVICE-UP"))) {
						notify = row.get("SERVICE").toString();
						if (notify.equals("all")) {
						canNotify = true;
						} else if (!notify.equals("no")) {
							canNotify = checkRule(criteriaID, "ServiceRuleList", "RULEID", ac, "_", "SERVICES");
				    	}
					}
				}
				else if (ac.startsWith("IF-") || ac.startsWith("PORT_")) {
			        if (ac.startsWith("IF-DOWN") || ac.startsWith("PORT_DOWN") || (clearFlag && (ac.startsWith("IF-UP") ||ac.startsWith("PORT_UP")))) {
	                    notify = row.get("INTF").toString();
	                    if (notify.equals("all")) {
	                        canNotify = true;
	                    } else if (!notify.equals("no")) {
	                        canNotify = checkRule3(criteriaID, "InterfaceRuleList", "INTFNAME", ac, "_");
	                    }
	                }
				}
			    else if (ac.startsWith( "THRESHOLD" )) 
			    {
                        int clearSvt = SeverityInfo.getInstance().getClear();
                        int sev = alert.getSeverity();
				        // Virtual-platform thresholds use the VIRTUALDEVICEMONITOR column. Any
				        // non-clear severity qualifies, and the clear severity qualifies only when
				        // the clear flag is set.
				        if ( (notABaseEdition && (ac.indexOf("VMware") != -1 || ac.indexOf("HyperV") != -1 || ac.indexOf("Xen") != -1 )) && 
                            ( (sev != clearSvt) || (clearFlag && (sev == clearSvt)) ) ) 
			            {
	                        notify = row.get("VIRTUALDEVICEMONITOR").toString();
	                        if (notify.equals("all")) 
			                {
	                            canNotify = true;
	                        }
			                else if (!notify.equals("no")) 
	                        {
	                            canNotify = checkRuleForVirtualDeviceMonitor(criteriaID, "VirtualDeviceMonitorRuleList", "MONITORTYPE", ac);
	                        }
	            	    }
						// Storage categories notify on STORAGEALARM regardless of the
						// VIRTUALDEVICEMONITOR result above.
						if ( (alert.getCategory().equals("RAID") || alert.getCategory().equals("FCSwitch") || alert.getCategory().equals("TapeLibrary"))  &&
                        ( (sev != clearSvt) || (clearFlag && (sev == clearSvt))) && !row.get("STORAGEALARM").toString().equals("no")) 
			               {
	                           canNotify = true;
				            }
	                     // A THRESHOLD-DOWN consults the THRESHOLD column only if nothing above
	                     // has allowed it yet. A THRESHOLD-UP with the clear flag always consults
	                     // it, and a rule-list result here replaces any earlier true.
	                     if ((!canNotify && ac.startsWith("THRESHOLD-DOWN")) || (clearFlag && ac.startsWith("THRESHOLD-UP"))) 
			                 {
								 notify = row.get("THRESHOLD").toString();
	                             if (notify.equals("all")) 
			                     {
	                                 canNotify = true;
	                             } 
			                     else if (!notify.equals("no")) 
	                             {
	                                 canNotify = checkRule2(criteriaID, "ThresholdRuleList", "POLLEDDATA", ac, "_");
	                             }
	                     }
            	}
				 else if(ac.startsWith("DATACOLL")) {
				  	if (ac.startsWith("DATACOLL_DOWN") || (clearFlag && ac.startsWith("DATACOLL_UP"))) {
						// Data-collection alerts share the THRESHOLD column. Any value other than
						// "no" notifies without a rule-list lookup.
						notify = row.get("THRESHOLD").toString();
						if (!notify.equals("no")) {
					    	canNotify = true;
						}
				    }
				}
	            else if (ac.startsWith( "IpslaTrap" )) 
	            {
	                notify = row.get("IPSLAMONITOR").toString();
	                // A code ending "_1" is treated as a raise, and one ending "_2" as a clear
	                // that needs the clear flag. Both pass only if IPSLAMONITOR is not "no".
	                if(!"no".equals(notify) && (ac.endsWith("_1") || (clearFlag && ac.endsWith("_2")))  )
				    {
	                	canNotify = "all".equals(notify) || checkRuleForIPSLAMonitor(criteriaID, "IPSLAMonitorRuleList", "PROBEGROUP_ID", ac);
	                }
                }
			    else if (ac.startsWith( "ProcessMonitor" )) 
	            {
	               notify = row.get("PROCESSMONITOR").toString();
	               if (!notify.equals("no")) 
			       {
	                  boolean flag = false;
	                  if (ac.startsWith( "ProcessMonitor_2" ) || ac.startsWith( "ProcessMonitor_CPU_DOWN" ) || ac.startsWith( "ProcessMonitor_MEM_DOWN" ) || ac.startsWith( "ProcessMonitor_IC_DOWN" ) ) 
			          {
                          // The text after the last '_' is stored as the process ID, e.g.
                          // "ProcessMonitor_2_1234" gives "1234". This happens before the rule
                          // check, so the property is set even when no notification follows.
                          alert.setUserProperty("processID", ac.substring(ac.lastIndexOf("_")+1, ac.length()).trim());
				          flag = true;
		              } 
			          else if (clearFlag && (ac.startsWith( "ProcessMonitor_1" ) || ac.startsWith( "ProcessMonitor_CPU_UP" ) || ac.startsWith( "ProcessMonitor_MEM_UP" ) || ac.startsWith( "ProcessMonitor_IC_UP" ))) 
			          {
				          flag = true;
			          }
	                  if(flag){
		                  // "no" was already excluded above, so any value other than "all" goes to
		                  // the rule list.
		                  if (notify.equals("all")) 
				          {
	                         canNotify = true;
	                      } 
				          else 
	                      {
	                         canNotify = checkRule3(criteriaID, "ProcessMonitorRuleList", "ID", ac, "_");
	                      }
					  }
                   }
	            } else if (ac.startsWith( "SCRIPT" )) 
	            {
	                notify = row.get("SCRIPTMONITOR").toString();
	                if (!notify.equals("no") && (ac.startsWith("SCRIPT_DOWN")||ac.startsWith("SCRIPT_THRESHOLD_DOWN") || (clearFlag && (ac.startsWith("SCRIPT_UP") || ac.startsWith("SCRIPT_THRESHOLD_UP"))))) {
	                    if (notify.equals("all")) {
	                        canNotify = true;
	                    } else {
	                        String criteriaName = row.get("CRITERIANAME").toString();
	                        canNotify = checkScriptRuleAndNotify(criteriaName, ac, criteriaID);
	                    }
	                }
	            }
					else if (ac.startsWith("FileMonitor")) {
	                notify = row.get("FILEMONITOR").toString();
	                if (!notify.equals("no") && (ac.startsWith("FileMonitor_FileExist_DOWN") || ac.startsWith("FileMonitor_FileChecksum_DOWN") || ac.startsWith("FileMonitor_FileSize_DOWN") || ac.startsWith("FileMonitor_FileModified_DOWN") || ac.startsWith("FileMonitor_FileAge_DOWN") || ac.startsWith("FileMonitor_ErrorMsg_DOWN") || ac.startsWith("FileMonitor_FileContains_DOWN") || (clearFlag && (ac.startsWith("FileMonitor_FileExist_UP") || ac.startsWith("FileMonitor_FileChecksum_UP") || ac.startsWith("FileMonitor_FileSize_UP") || ac.startsWith("FileMonitor_FileModified_UP") || ac.startsWith("FileMonitor_FileAge_UP") || ac.startsWith("FileMonitor_ErrorMsg_UP") || ac.startsWith("FileMonitor_FileContains_UP"))))) {
	                    if (notify.equals("all")) {
	                        canNotify = true;
	                    } else {
	                        canNotify = checkRule3(criteriaID, "FileMonitorRuleList", "ID", ac, "_");
	                    }
	                }
	            }
				else if (ac.startsWith("FolderMonitor")) {
				notify = row.get("FOLDERMONITOR").toString();
				if (!notify.equals("no") && (ac.startsWith("FolderMonitor_FolderExist_DOWN") || ac.startsWith("FolderMonitor_FolderSize_DOWN") || ac.startsWith("FolderMonitor_FileCount_DOWN") || ac.startsWith("FolderMonitor_FileContains_DOWN") || ac.startsWith("FolderMonitor_FolderModified_DOWN") || ac.startsWith("FolderMonitor_FileAge_DOWN") || ac.startsWith("FolderMonitor_FileSize_DOWN") || ac.startsWith("FolderMonitor_ErrorMsg_DOWN") || (clearFlag && (ac.startsWith("FolderMonitor_FolderExist_UP") || ac.startsWith("FolderMonitor_FolderSize_UP") || ac.startsWith("FolderMonitor_FileCount_UP") || ac.startsWith("FolderMonitor_FileContains_UP") || ac.startsWith("FolderMonitor_FolderModified_UP") || ac.startsWith("FolderMonitor_FileAge_UP") || ac.startsWith("FolderMonitor_FileSize_UP") || ac.startsWith("FolderMonitor_ErrorMsg_UP"))))) {
				if (notify.equals("all")) {
				canNotify = true;
				} else {
				canNotify = checkRule3(criteriaID, "FileMonitorRuleList", "ID", ac, "_");
				}
				}
				}
	                else if (ac.startsWith( "PRINTER" )) 
	                {
	                     if (ac.startsWith( "PRINTER-DOWN" ) || (clearFlag && ac.startsWith( "PRINTER-UP" ))) {
	                        notify = row.get("PRINTERMONITOR").toString();
	                        if (notify.equals("all")) {
	                            canNotify = true;
	                        } else if (!notify.equals("no")) {
	                            canNotify = checkRule(criteriaID, "PrinterRuleList", "RULEID", ac, "_", "PRINTERMONITOR");
	                        }
	                    }
			        }
	                else if (ac.startsWith("PROBE_DOWN") || ac.startsWith("PROBE_UP")) 
	                {
	                            // Probe codes notify only when PROBEDOWN is "all". There is no
	                            // rule list and no clear-flag check, so PROBE_UP notifies whenever
	                            // PROBE_DOWN would.
	                            if (row.get("PROBEDOWN").toString().equals("all"))
	                            {
	                                canNotify = true;
	                            }
	            }
	                else if ((ac.startsWith("UPS-DOWN") || (clearFlag && ac.startsWith("UPS-UP")))) 
			        {
	                    notify = row.get("UPSMONITOR").toString();
	                    if (notify.equals("all")) {
	                        canNotify = true;
	                    } else if (!notify.equals("no")) {
	                        canNotify = checkRule(criteriaID, "UPSRuleList", "RULEID", ac, "_", "UPSMONITOR");
	                    }
				    }
	        		else if (ac.startsWith( "IF_" )) 
	        		{
	        			if (ac.startsWith("IF_UTIL_DOWN") || ac.startsWith("IF_ERROR_DOWN") ||ac.startsWith("IF_DISCARD_DOWN") || (clearFlag && (ac.startsWith("IF_UTIL_UP") || ac.startsWith("IF_ERROR_UP") ||ac.startsWith("IF_DISCARD_UP")) )) 
	                    {
	                        notify = row.get("INTF").toString();
	                        if (notify.equals("all")) {
	                            canNotify = true;
	                        } else if (!notify.equals("no")) {
	                            canNotify = checkRule3(criteriaID, "InterfaceRuleList", "INTFNAME", ac, "_");
	                        }
	                    }
	                    else if (ac.startsWith( "IF_BANDWIDTH_EXCEEDED" ))
	                    {
	                         if(!row.get("BANDWIDTHEXCEEDED").toString().equals("no"))
				             {
	                               canNotify = true;
				             }
	                    }
	                }
	        		else if (ac.startsWith( "AGENT_" )) 
	                {
	                     if((ac.startsWith("AGENT_DOWN") || (clearFlag && ac.startsWith("AGENT_UP"))) && !row.get("AGENTDOWN").toString().equals("no"))
				         {
	                            canNotify = true;
				         }
			        }
	                else if (notABaseEdition && ac.startsWith( "Hardware" )) 
	                {
	                    if ((ac.startsWith("Hardware_Critical") || (clearFlag && ac.startsWith("Hardware_Clear"))) && !row.get("HARDWAREMONITOR").toString().equals("no")) 
				        {
	                        canNotify = true;
	                    }
	                }
	                else if (notABaseEdition && ac.indexOf("VMware") != -1) 
	                {
	                    int clearSvt = SeverityInfo.getInstance().getClear();
	                    int sev = alert.getSeverity();
	                    if ((sev != clearSvt) || (clearFlag && (sev == clearSvt))) 
				        {
	                        notify = row.get("VIRTUALDEVICEMONITOR").toString();
	                        if (notify.equals("all")) {
	                            canNotify = true;
	                        } else if (!notify.equals("no")) {
	                            canNotify = checkRuleForVirtualDeviceMonitor(criteriaID, "VirtualDeviceMonitorRuleList", "MONITORTYPE", ac);
	                        }
	                    }
	                }
	                else if(ac.equals("NCM_BACKUP"))
	                {
	                     if(!(row.get("NCMBACKUP")).toString().equals("no") )
				         {
	                        canNotify = true;
				         }
			        }
	                 else if(ac.equals("NCM_Config Sync") || ac.equals("NCM_ConfigChange"))
	                {
	                     if(!(row.get("NCMCONFIGCHANGES")).toString().equals("no") )
				         {
	                        canNotify = true;
				         }
			        }
	                 else if (ac.equals("NFA_THRESHOLD_VIOLATION")) 
	                 {
	                    if (!row.get("NFAALARM").toString().equals("no")) 
				        {
	                        canNotify = true;
	                    }
	                 }
	                else if (notABaseEdition && ac.startsWith( "UCS" ))
                {
                         if(!row.get("UCSFAULT").toString().equals("no"))
                         {
                                canNotify = true;
                         }
                }
			        else if(ac.startsWith( "STORAGE_" ))
			        {
	                    if(!row.get("STORAGEALARM").toString().equals("no"))
				        {
	                           canNotify = true;
				        }
			        }
                   // This is the fallback for codes nothing above allowed, including unmatched
                   // ones. The trap criteria must accept the code, and the severity must be
                   // numerically below the clear severity, or equal to it when the clear flag is
                   // set.
                   if (!canNotify) 
                    {
                        boolean val = checkTrapCriteria(ac, criteriaID, row.get("TRAP").toString());
                        if (val) {
                            int clearSev = SeverityInfo.getInstance().getClear();
                            int sev = alert.getSeverity();
                            if (sev < clearSev || (clearFlag && (sev == clearSev))) {
                                canNotify = true;
                            }
                        }
                    }
                    alert.getEntity();

                    if (canNotify) {
                        // The association ID comes from the first ProfileAssociation row. A
                        // missing or null value fails on unboxing and ends in the catch below, so
                        // nothing is sent.
                        long assocID = (Long) dataObj.getFirstValue("ProfileAssociation", "ID");
                        handler.notify(nf.getFilterAction(profileID), profileID, Long.valueOf(assocID), alert);
                    }
			}
			catch (Exception ex1)
			{
				// Any failure here, such as a missing row or a null column value, is printed and
				// swallowed. The alert is then simply not notified for this profile.
				ex1.printStackTrace();
			}
	}


}
