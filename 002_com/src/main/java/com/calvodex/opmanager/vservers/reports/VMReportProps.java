/*
 * Builds one in-memory catalogue of chart reports for hosts and virtual machines, and answers
 * lookups against it. Creating the single instance fills three static maps. One maps a report key
 * to a small property map: report class name, column name and alias, axis label and title. Another
 * maps a group key to an ordered array of report keys, and the third maps a group key to a
 * readable label. Callers then ask for one report's properties, a group's reports with titles, a
 * group's first report, or Properties lists filtered by server type. The nested ChartProps enum
 * separately maps each report key to its instance, x-axis and y-axis column names and loads
 * without the singleton.
 */
package com.calvodex.opmanager.vservers.reports;

import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The three maps are static, but only the private constructor fills them. Any static reader
 * therefore sees empty maps until getInstance() has run once. After that, all callers share the
 * same entries. Lookups hand back the stored objects themselves, so a change made through a
 * returned map or array is seen by every later caller.
 */
public class VMReportProps {
 /**
  * Holds the object built by the first getInstance() call that finds it null; nothing in the class
  * sets it back to null.
  */
 private static VMReportProps singletonInst = null;

 /**
  * Report key to that report's property map. The 50 is only an initial capacity; init() adds well
  * over 50 keys and the table grows to hold them.
  */
 private static Map vmRepPropsMap = new HashMap(50);

 /**
  * Group key to the String[] of report keys in display order. The arrays are the instance fields
  * declared further down, stored by reference rather than copied.
  */
 private static Map repTypesMap =new HashMap(50);

 /**
  * Group key to a readable English label, held as a literal string rather than looked up through
  * NmsUtil.GetString.
  */
 private static Map repGroupNameMap = new HashMap(10);

 /**
  * Builds the instance on the first call that finds singletonInst null and returns that same
  * object on later calls. All map filling happens inside that first call, so code that only uses
  * getRepGroupName or ChartProps does not trigger it.
  */
 public static VMReportProps getInstance()
 {
  if(singletonInst == null)
  {
   singletonInst = new VMReportProps();
  }
  return singletonInst;
 }

 /**
  * Java runs instance field initializers, including the report-key arrays declared below init(),
  * before this body. initReportTypes() therefore stores filled arrays, not nulls. The three steps
  * write to separate maps and do not read each other's results, so their order does not matter.
  */
 private VMReportProps()
 {
  init();
  initReportTypes();
  initReportGroupNames();
 }

 /**
  * Adds one property map per report key. Every entry has repObject (a fully qualified class name
  * kept as a String) and chartTitle. The metric entries also carry COL_NAME, COL_ALIAS and
  * yaxisLabel. Labels and titles go through NmsUtil.GetString here, once, so the stored text is
  * whatever that lookup returned when the singleton was built.
  */
 private void init()
 {
  // Set to a fresh HashMap before each block, so each report key normally gets its own map.
  // Reusing the previous map would make several keys share one set of values, with the last puts
  // winning for all of them.
  Map eachRepPropsMap;

  // The VM CPU entries all name the VMCPUReport class as repObject and differ only in column and
  // resource keys. Here the column and its alias are the same string, CPU_USAGEPERC.
  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMCPUReport");
  eachRepPropsMap.put("COL_NAME", "CPU_USAGEPERC");
  eachRepPropsMap.put("COL_ALIAS", "CPU_USAGEPERC");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vmcharts.CPUUtilization.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vmcharts.CPUUtilization.chartTitle"));
  vmRepPropsMap.put("vmCPUOverallUsage",eachRepPropsMap);

  // COL_NAME and COL_ALIAS differ here: the column AVG_CPUUSAGE_MHZ is given the alias
  // CPUUSAGE_MHZ. Code that reads the alias sees the name without the AVG_ prefix.
  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMCPUReport");
  eachRepPropsMap.put("COL_NAME", "AVG_CPUUSAGE_MHZ");
  eachRepPropsMap.put("COL_ALIAS", "CPUUSAGE_MHZ");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vmcharts.CPUUsage.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vmcharts.CPUUsage.chartTitle"));
  vmRepPropsMap.put("vmCPUUsage",eachRepPropsMap);

  // The map built in this block is stored under two keys: vmCPUUsed just below and hypervmCPUUsed
  // right after it.
  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMCPUReport");
  eachRepPropsMap.put("COL_NAME", "CPU_USED_MILLISEC");
  eachRepPropsMap.put("COL_ALIAS", "CPU_USED_MILLISEC");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vmcharts.CPUUsed.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vmcharts.CPUUsed.chartTitle"));
  vmRepPropsMap.put("vmCPUUsed",eachRepPropsMap);

  // No new map is built, so hypervmCPUUsed and vmCPUUsed refer to the same map object. A put
  // through either key is visible through the other. Giving them different values needs a separate
  // HashMap for one of them.
  vmRepPropsMap.put("hypervmCPUUsed",eachRepPropsMap);

  // CPU_READY_MILLISEC is used unchanged as both column and alias. The same holds for the wait
  // entry that follows.
  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMCPUReport");
  eachRepPropsMap.put("COL_NAME", "CPU_READY_MILLISEC");
  eachRepPropsMap.put("COL_ALIAS", "CPU_READY_MILLISEC");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vmcharts.CPUReady.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vmcharts.CPUReady.chartTitle"));
  vmRepPropsMap.put("vmCPUReady",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMCPUReport");
  eachRepPropsMap.put("COL_NAME", "CPU_WAIT_MILLISEC");
  eachRepPropsMap.put("COL_ALIAS", "CPU_WAIT_MILLISEC");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vmcharts.CPUWait.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vmcharts.CPUWait.chartTitle"));
  vmRepPropsMap.put("vmCPUWait",eachRepPropsMap);

  // The VM disk entries use VMDiskReport. Their keys start with vmDisk, and the five that follow
  // appear in vmDiskReports in the same order as here.
  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMDiskReport");
  eachRepPropsMap.put("COL_NAME", "READ_KBPS");
  eachRepPropsMap.put("COL_ALIAS", "READ_KBPS");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vmcharts.DiskReadSpeed.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vmcharts.DiskReadSpeed.chartTitle"));
  vmRepPropsMap.put("vmDiskReadKbps",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMDiskReport");
  eachRepPropsMap.put("COL_NAME", "WRITE_KBPS");
  eachRepPropsMap.put("COL_ALIAS", "WRITE_KBPS");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vmcharts.DiskWriteSpeed.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vmcharts.DiskWriteSpeed.chartTitle"));
  vmRepPropsMap.put("vmDiskWriteKbps",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMDiskReport");
  eachRepPropsMap.put("COL_NAME", "NUM_READ");
  eachRepPropsMap.put("COL_ALIAS", "NUM_READ");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vmcharts.DiskReadRequests.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vmcharts.DiskReadRequests.chartTitle"));
  vmRepPropsMap.put("vmDiskNumRead",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMDiskReport");
  eachRepPropsMap.put("COL_NAME", "NUM_WRITE");
  eachRepPropsMap.put("COL_ALIAS", "NUM_WRITE");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vmcharts.DiskWriteRequests.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vmcharts.DiskWriteRequests.chartTitle"));
  vmRepPropsMap.put("vmDiskNumWrite",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMDiskReport");
  eachRepPropsMap.put("COL_NAME", "NUM_BUSRESET");
  eachRepPropsMap.put("COL_ALIAS", "NUM_BUSRESET");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vmcharts.DiskBusResets.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vmcharts.DiskBusResets.chartTitle"));
  vmRepPropsMap.put("vmDiskNumReset",eachRepPropsMap);

  // The VM memory entries use VMMemoryReport and the vmcharts resource prefix. Each stores the
  // same string as column and alias, for example MEM_ACTIVEKB.
  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMMemoryReport");
  eachRepPropsMap.put("COL_NAME", "MEM_ACTIVEKB");
  eachRepPropsMap.put("COL_ALIAS", "MEM_ACTIVEKB");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vmcharts.MemoryActive.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vmcharts.MemoryActive.chartTitle"));
  vmRepPropsMap.put("vmMemActive",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMMemoryReport");
  eachRepPropsMap.put("COL_NAME", "MEM_ALLOCLIMIT");
  eachRepPropsMap.put("COL_ALIAS", "MEM_ALLOCLIMIT");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vmcharts.MemoryAllocLimit.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vmcharts.MemoryAllocLimit.chartTitle"));
  vmRepPropsMap.put("vmMemAllocLimit",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMMemoryReport");
  eachRepPropsMap.put("COL_NAME", "MEM_CTRLKB");
  eachRepPropsMap.put("COL_ALIAS", "MEM_CTRLKB");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vmcharts.MemoryControl.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vmcharts.MemoryControl.chartTitle"));
  vmRepPropsMap.put("vmMemCtrl",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMMemoryReport");
  eachRepPropsMap.put("COL_NAME", "MEM_NUM_SHARES");
  eachRepPropsMap.put("COL_ALIAS", "MEM_NUM_SHARES");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vmcharts.MemoryNoShares.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vmcharts.MemoryNoShares.chartTitle"));
  vmRepPropsMap.put("vmMemShares",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMMemoryReport");
  eachRepPropsMap.put("COL_NAME", "MEM_OVERHEADKB");
  eachRepPropsMap.put("COL_ALIAS", "MEM_OVERHEADKB");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vmcharts.MemoryOverhead.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vmcharts.MemoryOverhead.chartTitle"));
  vmRepPropsMap.put("vmMemOverhead",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMMemoryReport");
  eachRepPropsMap.put("COL_NAME", "MEM_SHAREDKB");
  eachRepPropsMap.put("COL_ALIAS", "MEM_SHAREDKB");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vmcharts.MemoryShared.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vmcharts.MemoryShared.chartTitle"));
  vmRepPropsMap.put("vmMemShared",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMMemoryReport");
  eachRepPropsMap.put("COL_NAME", "MEM_SWAPPEDKB");
  eachRepPropsMap.put("COL_ALIAS", "MEM_SWAPPEDKB");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vmcharts.MemorySwaped.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vmcharts.MemorySwaped.chartTitle"));
  vmRepPropsMap.put("vmMemSwaped",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMMemoryReport");
  eachRepPropsMap.put("COL_NAME", "MEM_USAGEPERC");
  eachRepPropsMap.put("COL_ALIAS", "MEM_USAGEPERC");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vmcharts.MemoryUsage.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vmcharts.MemoryUsage.chartTitle"));
  vmRepPropsMap.put("vmMemUsage",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMMemoryReport");
  eachRepPropsMap.put("COL_NAME", "MEM_CONSUMEDKB");
  eachRepPropsMap.put("COL_ALIAS", "MEM_CONSUMEDKB");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vmcharts.MemoryConsumed.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vmcharts.MemoryConsumed.chartTitle"));
  vmRepPropsMap.put("vmMemConsumed",eachRepPropsMap);

  // The VM network entries use VMNetworkReport. Traffic columns are in KBPS and packet columns are
  // counts. vmNetworkUsage at the end stores NETWORKUSAGE as both column and alias.
  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMNetworkReport");
  eachRepPropsMap.put("COL_NAME", "RX_TRAFFIC_KBPS");
  eachRepPropsMap.put("COL_ALIAS", "RX_TRAFFIC_KBPS");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vmcharts.NetworkRXSpeed.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vmcharts.NetworkRXSpeed.chartTitle"));
  vmRepPropsMap.put("vmNetworkRXkbps",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMNetworkReport");
  eachRepPropsMap.put("COL_NAME", "TX_TRAFFIC_KBPS");
  eachRepPropsMap.put("COL_ALIAS", "TX_TRAFFIC_KBPS");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vmcharts.NetworkTXSpeed.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vmcharts.NetworkTXSpeed.chartTitle"));
  vmRepPropsMap.put("vmNetworkTXkbps",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMNetworkReport");
  eachRepPropsMap.put("COL_NAME", "TX_NUM_PACKETS");
  eachRepPropsMap.put("COL_ALIAS", "TX_NUM_PACKETS");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vmcharts.NetworkTXPack.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vmcharts.NetworkTXPack.chartTitle"));
  vmRepPropsMap.put("vmNetworkTXNum",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMNetworkReport");
  eachRepPropsMap.put("COL_NAME", "RX_NUM_PACKETS");
  eachRepPropsMap.put("COL_ALIAS", "RX_NUM_PACKETS");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vmcharts.NetworkRXPack.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vmcharts.NetworkRXPack.chartTitle"));
  vmRepPropsMap.put("vmNetworkRXNum",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMNetworkReport");
  eachRepPropsMap.put("COL_NAME", "NETWORKUSAGE");
  eachRepPropsMap.put("COL_ALIAS", "NETWORKUSAGE");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vmcharts.NetworkUsage.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vmcharts.NetworkUsage.chartTitle"));
  vmRepPropsMap.put("vmNetworkUsage", eachRepPropsMap);

  // Host CPU entries use VHostCPUReport and the vhostcharts resource prefix instead of vmcharts.
  // This entry and hostCPUUsage both read AVG_CPUUSAGE_PERC aliased to CPUUSAGE_PERC. They differ
  // only in their label and title resource keys.
  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostCPUReport");
  eachRepPropsMap.put("COL_NAME", "AVG_CPUUSAGE_PERC");
  eachRepPropsMap.put("COL_ALIAS", "CPUUSAGE_PERC");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.CPUUtilization.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.CPUUtilization.chartTitle"));
  vmRepPropsMap.put("hostCPUOverallUsage",eachRepPropsMap);

  // CPU_USED_MILLISEC is also the column of vmCPUUsed. The two entries still stay separate because
  // repObject and the resource keys differ.
  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostCPUReport");
  eachRepPropsMap.put("COL_NAME", "CPU_USED_MILLISEC");
  eachRepPropsMap.put("COL_ALIAS", "CPU_USED_MILLISEC");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.CPUUsed.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.CPUUsed.chartTitle"));
  vmRepPropsMap.put("hostCPUUsed",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostCPUReport");
  eachRepPropsMap.put("COL_NAME", "CPU_IDLE_MILLISEC");
  eachRepPropsMap.put("COL_ALIAS", "CPU_IDLE_MILLISEC");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.CPUIdle.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.CPUIdle.chartTitle"));
  vmRepPropsMap.put("hostCPUIdle",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostCPUReport");
  eachRepPropsMap.put("COL_NAME", "AVG_CPUUSAGE_PERC");
  eachRepPropsMap.put("COL_ALIAS", "CPUUSAGE_PERC");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.CPUUsage.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.CPUUsage.chartTitle"));
  vmRepPropsMap.put("hostCPUUsage",eachRepPropsMap);

  // The per-VM host entries point at the classes ending in PerVM and at the vhostcharts.pervm
  // resource prefix. Their keys end in PerVM, and the five host...PerVMReports arrays group them.
  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostCPUReportPerVM");
  eachRepPropsMap.put("COL_NAME", "CPU_USAGEPERC");
  eachRepPropsMap.put("COL_ALIAS", "CPU_USAGEPERC");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.CPUUtilization.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.CPUUtilization.chartTitle"));
  vmRepPropsMap.put("hostCPUUtilizPerVM",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostCPUReportPerVM");
  eachRepPropsMap.put("COL_NAME", "CPU_USED_MILLISEC");
  eachRepPropsMap.put("COL_ALIAS", "CPU_USED_MILLISEC");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.CPUUsed.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.CPUUsed.chartTitle"));
  vmRepPropsMap.put("hostCPUUsedPerVM",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostCPUReportPerVM");
  eachRepPropsMap.put("COL_NAME", "CPU_WAIT_MILLISEC");
  eachRepPropsMap.put("COL_ALIAS", "CPU_WAIT_MILLISEC");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.CPUWait.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.CPUWait.chartTitle"));
  vmRepPropsMap.put("hostCPUWaitPerVM",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostCPUReportPerVM");
  eachRepPropsMap.put("COL_NAME", "CPU_READY_MILLISEC");
  eachRepPropsMap.put("COL_ALIAS", "CPU_READY_MILLISEC");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.CPUReady.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.CPUReady.chartTitle"));
  vmRepPropsMap.put("hostCPUReadyPerVM",eachRepPropsMap);

  // Like vmCPUUsage, this entry pairs the column AVG_CPUUSAGE_MHZ with the alias CPUUSAGE_MHZ.
  // Under a non-ESXServer type it is filtered out by reportNameWithDisplayName.
  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostCPUReportPerVM");
  eachRepPropsMap.put("COL_NAME", "AVG_CPUUSAGE_MHZ");
  eachRepPropsMap.put("COL_ALIAS", "CPUUSAGE_MHZ");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.CPUUsage.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.CPUUsage.chartTitle"));
  vmRepPropsMap.put("hostCPUUsagePerVM",eachRepPropsMap);

  // Host memory entries use VHostMemoryReport. Of the nine keys from here to hostMemorySwapUsed,
  // only hostMemoryUsage, hostMemoryUsed and hostMemoryActive survive the non-ESXServer filter.
  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostMemoryReport");
  eachRepPropsMap.put("COL_NAME", "MEM_UTILPERC");
  eachRepPropsMap.put("COL_ALIAS", "MEM_UTILPERC");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.MemoryUsage.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.MemoryUsage.chartTitle"));
  vmRepPropsMap.put("hostMemoryUsage",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostMemoryReport");
  eachRepPropsMap.put("COL_NAME", "MEM_USEDKB");
  eachRepPropsMap.put("COL_ALIAS", "MEM_USEDKB");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.MemoryUsed.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.MemoryUsed.chartTitle"));
  vmRepPropsMap.put("hostMemoryUsed",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostMemoryReport");
  eachRepPropsMap.put("COL_NAME", "MEM_ACTIVEKB");
  eachRepPropsMap.put("COL_ALIAS", "MEM_ACTIVEKB");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.MemoryActive.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.MemoryActive.chartTitle"));
  vmRepPropsMap.put("hostMemoryActive",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostMemoryReport");
  eachRepPropsMap.put("COL_NAME", "MEM_OVERHEADKB");
  eachRepPropsMap.put("COL_ALIAS", "MEM_OVERHEADKB");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.MemoryOverhead.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.MemoryOverhead.chartTitle"));
  vmRepPropsMap.put("hostMemoryOverhead",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostMemoryReport");
  eachRepPropsMap.put("COL_NAME", "MEM_SHAREDKB");
  eachRepPropsMap.put("COL_ALIAS", "MEM_SHAREDKB");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.MemoryShared.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.MemoryShared.chartTitle"));
  vmRepPropsMap.put("hostMemoryShared",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostMemoryReport");
  eachRepPropsMap.put("COL_NAME", "MEM_SHARED_COMMONKB");
  eachRepPropsMap.put("COL_ALIAS", "MEM_SHARED_COMMONKB");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.MemorySharedCommon.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.MemorySharedCommon.chartTitle"));
  vmRepPropsMap.put("hostMemorySharedCommon",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostMemoryReport");
  eachRepPropsMap.put("COL_NAME", "MEM_SWAPIN");
  eachRepPropsMap.put("COL_ALIAS", "MEM_SWAPIN");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.MemorySwapIn.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.MemorySwapIn.chartTitle"));
  vmRepPropsMap.put("hostMemorySwapIn",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostMemoryReport");
  eachRepPropsMap.put("COL_NAME", "MEM_SWAPOUT");
  eachRepPropsMap.put("COL_ALIAS", "MEM_SWAPOUT");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.MemorySwapOut.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.MemorySwapOut.chartTitle"));
  vmRepPropsMap.put("hostMemorySwapOut",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostMemoryReport");
  eachRepPropsMap.put("COL_NAME", "MEM_SWAPUSEDKB");
  eachRepPropsMap.put("COL_ALIAS", "MEM_SWAPUSEDKB");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.MemorySwapUsed.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.MemorySwapUsed.chartTitle"));
  vmRepPropsMap.put("hostMemorySwapUsed" , eachRepPropsMap);

  // Per-VM host memory entries. hostMemSwapPerVM and hostMemSharedPerVM are on the exclusion list;
  // the other four are kept for every type.
  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject","com.calvodex.opmanager.vservers.reports.client.VHostMemoryReportPerVM");
  eachRepPropsMap.put("COL_NAME", "MEM_SWAPPEDKB");
  eachRepPropsMap.put("COL_ALIAS","MEM_SWAPPEDKB");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.MemorySwap.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.MemorySwap.chartTitle"));
  vmRepPropsMap.put("hostMemSwapPerVM", eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostMemoryReportPerVM");
  eachRepPropsMap.put("COL_NAME", "MEM_SHAREDKB");
  eachRepPropsMap.put("COL_ALIAS", "MEM_SHAREDKB");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.MemoryShared.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.MemoryShared.chartTitle"));
  vmRepPropsMap.put("hostMemSharedPerVM", eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostMemoryReportPerVM");
  eachRepPropsMap.put("COL_NAME", "MEM_OVERHEADKB");
  eachRepPropsMap.put("COL_ALIAS", "MEM_OVERHEADKB");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.MemoryOverhead.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.MemoryOverhead.chartTitle"));
  vmRepPropsMap.put("hostMemOverheadPerVM", eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostMemoryReportPerVM");
  eachRepPropsMap.put("COL_NAME", "MEM_ACTIVEKB");
  eachRepPropsMap.put("COL_ALIAS", "MEM_ACTIVEKB");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.MemoryActive.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.MemoryActive.chartTitle"));
  vmRepPropsMap.put("hostMemActivePerVM", eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostMemoryReportPerVM");
  eachRepPropsMap.put("COL_NAME", "MEM_USAGEPERC");
  eachRepPropsMap.put("COL_ALIAS", "MEM_USAGEPERC");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.MemoryUsage.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.MemoryUsage.chartTitle"));
  vmRepPropsMap.put("hostMemUsagePerVM", eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostMemoryReportPerVM");
  eachRepPropsMap.put("COL_NAME", "MEM_CONSUMEDKB");
  eachRepPropsMap.put("COL_ALIAS", "MEM_CONSUMEDKB");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.MemoryConsumed.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.MemoryConsumed.chartTitle"));
  vmRepPropsMap.put("hostMemConsumedPerVM", eachRepPropsMap);

  // Host network entries use VHostNetworkReport. None of the five is on the exclusion list, so all
  // of them appear for every server type.
  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostNetworkReport");
  eachRepPropsMap.put("COL_NAME", "RX_TRAFFIC_KBPS");
  eachRepPropsMap.put("COL_ALIAS", "RX_TRAFFIC_KBPS");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.NetworkRxSpeed.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.NetworkRxSpeed.chartTitle"));
  vmRepPropsMap.put("hostNetworkRX",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostNetworkReport");
  eachRepPropsMap.put("COL_NAME", "TX_TRAFFIC_KBPS");
  eachRepPropsMap.put("COL_ALIAS", "TX_TRAFFIC_KBPS");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.NetworkTxSpeed.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.NetworkTxSpeed.chartTitle"));
  vmRepPropsMap.put("hostNetworkTX", eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostNetworkReport");
  eachRepPropsMap.put("COL_NAME", "RX_NUM_PACKETS");
  eachRepPropsMap.put("COL_ALIAS", "RX_NUM_PACKETS");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.NetworkRxPack.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.NetworkRxPack.chartTitle"));
  vmRepPropsMap.put("hostNetworkRXPak", eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostNetworkReport");
  eachRepPropsMap.put("COL_NAME", "TX_NUM_PACKETS");
  eachRepPropsMap.put("COL_ALIAS", "TX_NUM_PACKETS");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.NetworkTxPack.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.NetworkTxPack.chartTitle"));
  vmRepPropsMap.put("hostNetworkTXPak", eachRepPropsMap);
  
  // The column here is AVG_NETWORK_USAGE with the alias NETWORK_USAGE. The VM and per-VM network
  // usage entries instead use NETWORKUSAGE for both.
  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostNetworkReport");
  eachRepPropsMap.put("COL_NAME", "AVG_NETWORK_USAGE");
  eachRepPropsMap.put("COL_ALIAS", "NETWORK_USAGE");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.NetworkUsage.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.NetworkUsage.chartTitle"));
  vmRepPropsMap.put("hostNetworkUsage", eachRepPropsMap);

  // Per-VM host network entries use VHostNetworkReportPerVM and the vhostcharts.pervm keys; all
  // five are kept for every server type.
  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject","com.calvodex.opmanager.vservers.reports.client.VHostNetworkReportPerVM");
  eachRepPropsMap.put("COL_NAME", "NETWORKUSAGE");
  eachRepPropsMap.put("COL_ALIAS","NETWORKUSAGE");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.NetworkUsage.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.NetworkUsage.chartTitle"));
  vmRepPropsMap.put("hostNetUsagePerVM", eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostNetworkReportPerVM");
  eachRepPropsMap.put("COL_NAME", "TX_NUM_PACKETS");
  eachRepPropsMap.put("COL_ALIAS", "TX_NUM_PACKETS");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.NetworkTxPack.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.NetworkTxPack.chartTitle"));
  vmRepPropsMap.put("hostNetTXPakPerVM", eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostNetworkReportPerVM");
  eachRepPropsMap.put("COL_NAME", "RX_NUM_PACKETS");
  eachRepPropsMap.put("COL_ALIAS", "RX_NUM_PACKETS");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.NetworkRxPack.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.NetworkRxPack.chartTitle"));
  vmRepPropsMap.put("hostNetRXPakPerVM", eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostNetworkReportPerVM");
  eachRepPropsMap.put("COL_NAME", "RX_TRAFFIC_KBPS");
  eachRepPropsMap.put("COL_ALIAS", "RX_TRAFFIC_KBPS");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.NetworkRxSpeed.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.NetworkRxSpeed.chartTitle"));
  vmRepPropsMap.put("hostNetRXPerVM", eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostNetworkReportPerVM");
  eachRepPropsMap.put("COL_NAME", "TX_TRAFFIC_KBPS");
  eachRepPropsMap.put("COL_ALIAS", "TX_TRAFFIC_KBPS");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.NetworkTxSpeed.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.NetworkTxSpeed.chartTitle"));
  vmRepPropsMap.put("hostNetTXPerVM", eachRepPropsMap);

  // Host disk entries use VHostDiskReport. Columns that end in KBPS are traffic; those starting
  // NO_OF_ are counts. hostDiskSpaceUsage at the end of this run stores DISK_SPACE_USAGE as both
  // column and alias.
  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostDiskReport");
  eachRepPropsMap.put("COL_NAME", "DISK_USAGE_KBPS");
  eachRepPropsMap.put("COL_ALIAS", "DISK_USAGE_KBPS");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.DiskUsage.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.DiskUsage.chartTitle"));
  vmRepPropsMap.put("hostDiskUsage",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostDiskReport");
  eachRepPropsMap.put("COL_NAME", "READ_TRAFFIC_KBPS");
  eachRepPropsMap.put("COL_ALIAS", "READ_TRAFFIC_KBPS");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.DiskReadSpeed.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.DiskReadSpeed.chartTitle"));
  vmRepPropsMap.put("hostDiskRead",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostDiskReport");
  eachRepPropsMap.put("COL_NAME", "WRITE_TRAFFIC_KBPS");
  eachRepPropsMap.put("COL_ALIAS", "WRITE_TRAFFIC_KBPS");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.DiskWriteSpeed.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.DiskWriteSpeed.chartTitle"));
  vmRepPropsMap.put("hostDiskWrite",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostDiskReport");
  eachRepPropsMap.put("COL_NAME", "NO_OF_READS");
  eachRepPropsMap.put("COL_ALIAS", "NO_OF_READS");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.DiskReadReq.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.DiskReadReq.chartTitle"));
  vmRepPropsMap.put("hostDiskNoReads",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostDiskReport");
  eachRepPropsMap.put("COL_NAME", "NO_OF_WRITES");
  eachRepPropsMap.put("COL_ALIAS", "NO_OF_WRITES");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.DiskWriteReq.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.DiskWriteReq.chartTitle"));
  vmRepPropsMap.put("hostDiskNoWrites",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostDiskReport");
  eachRepPropsMap.put("COL_NAME", "NO_OF_BUSRESET");
  eachRepPropsMap.put("COL_ALIAS", "NO_OF_BUSRESET");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.DiskBusReset.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.DiskBusReset.chartTitle"));
  vmRepPropsMap.put("hostDiskNoBusReset",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostDiskReport");
  eachRepPropsMap.put("COL_NAME", "NO_OF_ABORTS");
  eachRepPropsMap.put("COL_ALIAS", "NO_OF_ABORTS");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.DiskCommAborts.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.DiskCommAborts.chartTitle"));
  vmRepPropsMap.put("hostDiskNoAbort",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostDiskReport");
  eachRepPropsMap.put("COL_NAME", "TOTAL_READ_LATENCY");
  eachRepPropsMap.put("COL_ALIAS", "TOTAL_READ_LATENCY");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.DiskReadLatency.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.DiskReadLatency.chartTitle"));
  vmRepPropsMap.put("hostDiskWriteLatency",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostDiskReport");
  eachRepPropsMap.put("COL_NAME", "TOTAL_WRITE_LATENCY");
  eachRepPropsMap.put("COL_ALIAS", "TOTAL_WRITE_LATENCY");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.DiskWriteLatency.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.DiskWriteLatency.chartTitle"));
  vmRepPropsMap.put("hostDiskReadLatency",eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostDiskReport");
  eachRepPropsMap.put("COL_NAME", "DISK_SPACE_USAGE");
  eachRepPropsMap.put("COL_ALIAS", "DISK_SPACE_USAGE");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.DiskSpaceUsage.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.DiskSpaceUsage.chartTitle"));
  vmRepPropsMap.put("hostDiskSpaceUsage",eachRepPropsMap);

  // Per-VM host disk entries reuse the VM disk column names, such as READ_KBPS and NUM_READ, but
  // point at VHostDiskReportPerVM.
  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject","com.calvodex.opmanager.vservers.reports.client.VHostDiskReportPerVM");
  eachRepPropsMap.put("COL_NAME", "READ_KBPS");
  eachRepPropsMap.put("COL_ALIAS","READ_KBPS");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.DiskReadSpeed.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.DiskReadSpeed.chartTitle"));
  vmRepPropsMap.put("hostDiskReadPerVM", eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostDiskReportPerVM");
  eachRepPropsMap.put("COL_NAME", "WRITE_KBPS");
  eachRepPropsMap.put("COL_ALIAS", "WRITE_KBPS");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.DiskWriteSpeed.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.DiskWriteSpeed.chartTitle"));
  vmRepPropsMap.put("hostDiskWritePerVM", eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostDiskReportPerVM");
  eachRepPropsMap.put("COL_NAME", "NUM_READ");
  eachRepPropsMap.put("COL_ALIAS", "NUM_READ");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.DiskReadReq.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.DiskReadReq.chartTitle"));
  vmRepPropsMap.put("hostDisknumReadPerVM", eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostDiskReportPerVM");
  eachRepPropsMap.put("COL_NAME", "NUM_WRITE");
  eachRepPropsMap.put("COL_ALIAS", "NUM_WRITE");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.DiskWriteReq.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.DiskWriteReq.chartTitle"));
  vmRepPropsMap.put("hostDisknumWritePerVM", eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostDiskReportPerVM");
  eachRepPropsMap.put("COL_NAME", "NUM_BUSRESET");
  eachRepPropsMap.put("COL_ALIAS", "NUM_BUSRESET");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.DiskBusReset.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.DiskBusReset.chartTitle"));
  vmRepPropsMap.put("hostDisknumResetPerVM", eachRepPropsMap);

  // Per-VM datastore entries use VHostDatastoreReportPerVM. All four are on the exclusion list, so
  // a non-ESXServer type never lists them.
  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostDatastoreReportPerVM");
  eachRepPropsMap.put("COL_NAME", "READ_KBPS");
  eachRepPropsMap.put("COL_ALIAS", "READ_KBPS");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.dsread.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.dsread.chartTitle"));
  vmRepPropsMap.put("hostDatastoreReadPerVM", eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostDatastoreReportPerVM");
  eachRepPropsMap.put("COL_NAME", "WRITE_KBPS");
  eachRepPropsMap.put("COL_ALIAS", "WRITE_KBPS");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.dswrite.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.dswrite.chartTitle"));
  vmRepPropsMap.put("hostDatastoreWritePerVM", eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostDatastoreReportPerVM");
  eachRepPropsMap.put("COL_NAME", "NUM_READ");
  eachRepPropsMap.put("COL_ALIAS", "NUM_READ");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.dsnumread.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.dsnumread.chartTitle"));
  vmRepPropsMap.put("hostDatastoreNumReadPerVM", eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostDatastoreReportPerVM");
  eachRepPropsMap.put("COL_NAME", "NUM_WRITE");
  eachRepPropsMap.put("COL_ALIAS", "NUM_WRITE");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.dsnumwrite.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.pervm.dsnumwrite.chartTitle"));
  vmRepPropsMap.put("hostDatastoreNumWritePerVM", eachRepPropsMap);

  // Host datastore entries use VHostDatastoreReport. All eight are in hostDatastoreReports and on
  // the exclusion list, so only the "ESXServer" type gets them from getHostReportTypeNames.
  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostDatastoreReport");
  eachRepPropsMap.put("COL_NAME", "READ_KBPS");
  eachRepPropsMap.put("COL_ALIAS", "READ_KBPS");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.dsread.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.dsread.chartTitle"));
  vmRepPropsMap.put("hostDatastoreRead", eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostDatastoreReport");
  eachRepPropsMap.put("COL_NAME", "WRITE_KBPS");
  eachRepPropsMap.put("COL_ALIAS", "WRITE_KBPS");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.dswrite.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.dswrite.chartTitle"));
  vmRepPropsMap.put("hostDatastoreWrite", eachRepPropsMap);

  // NumWrite is inserted before NumRead here, while hostDatastoreReports lists NumRead first.
  // Insertion order into the HashMap has no effect on lookups; display order comes only from the
  // group arrays.
  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostDatastoreReport");
  eachRepPropsMap.put("COL_NAME", "NUM_WRITE");
  eachRepPropsMap.put("COL_ALIAS", "NUM_WRITE");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.dsnumwrite.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.dsnumwrite.chartTitle"));
  vmRepPropsMap.put("hostDatastoreNumWrite", eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostDatastoreReport");
  eachRepPropsMap.put("COL_NAME", "NUM_READ");
  eachRepPropsMap.put("COL_ALIAS", "NUM_READ");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.dsnumread.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.dsnumread.chartTitle"));
  vmRepPropsMap.put("hostDatastoreNumRead", eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostDatastoreReport");
  eachRepPropsMap.put("COL_NAME", "READ_LATENCY");
  eachRepPropsMap.put("COL_ALIAS", "READ_LATENCY");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.dsreadlatency.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.dsreadlatency.chartTitle"));
  vmRepPropsMap.put("hostDatastoreReadLatency", eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostDatastoreReport");
  eachRepPropsMap.put("COL_NAME", "WRITE_LATENCY");
  eachRepPropsMap.put("COL_ALIAS", "WRITE_LATENCY");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.dswritelatency.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.dswritelatency.chartTitle"));
  vmRepPropsMap.put("hostDatastoreWriteLatency", eachRepPropsMap);

  // NORMALIZED_LATENCY and the I/O operations column in the next block appear only among the host
  // datastore entries; the VM datastore entries stop at read and write latency.
  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostDatastoreReport");
  eachRepPropsMap.put("COL_NAME", "NORMALIZED_LATENCY");
  eachRepPropsMap.put("COL_ALIAS", "NORMALIZED_LATENCY");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.dsnorlatency.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.dsnorlatency.chartTitle"));
  vmRepPropsMap.put("hostDatastoreNorLatency", eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostDatastoreReport");
  eachRepPropsMap.put("COL_NAME", "AGG_IO_OPERS");
  eachRepPropsMap.put("COL_ALIAS", "AGG_IO_OPERS");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vhostcharts.dsiops.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vhostcharts.dsiops.chartTitle"));
  vmRepPropsMap.put("hostDatastoreIops", eachRepPropsMap);

  // VM datastore entries use VMDatastoreReport and the vmcharts.ds* resource keys. All six are on
  // the exclusion list.
  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMDatastoreReport");
  eachRepPropsMap.put("COL_NAME", "READ_KBPS");
  eachRepPropsMap.put("COL_ALIAS", "READ_KBPS");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vmcharts.dsread.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vmcharts.dsread.chartTitle"));
  vmRepPropsMap.put("vmDatastoreRead", eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMDatastoreReport");
  eachRepPropsMap.put("COL_NAME", "WRITE_KBPS");
  eachRepPropsMap.put("COL_ALIAS", "WRITE_KBPS");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vmcharts.dswrite.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vmcharts.dswrite.chartTitle"));
  vmRepPropsMap.put("vmDatastoreWrite", eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMDatastoreReport");
  eachRepPropsMap.put("COL_NAME", "NUM_READ");
  eachRepPropsMap.put("COL_ALIAS", "NUM_READ");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vmcharts.dsnumread.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vmcharts.dsnumread.chartTitle"));
  vmRepPropsMap.put("vmDatastoreNumRead", eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMDatastoreReport");
  eachRepPropsMap.put("COL_NAME", "NUM_WRITE");
  eachRepPropsMap.put("COL_ALIAS", "NUM_WRITE");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vmcharts.dsnumwrite.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vmcharts.dsnumwrite.chartTitle"));
  vmRepPropsMap.put("vmDatastoreNumWrite", eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMDatastoreReport");
  eachRepPropsMap.put("COL_NAME", "READ_LATENCY");
  eachRepPropsMap.put("COL_ALIAS", "READ_LATENCY");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vmcharts.dsreadlatency.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vmcharts.dsreadlatency.chartTitle"));
  vmRepPropsMap.put("vmDatastoreReadLatency", eachRepPropsMap);

  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMDatastoreReport");
  eachRepPropsMap.put("COL_NAME", "WRITE_LATENCY");
  eachRepPropsMap.put("COL_ALIAS", "WRITE_LATENCY");
  eachRepPropsMap.put("yaxisLabel", NmsUtil.GetString("webclient.vimonitor.vmcharts.dswritelatency.yaxisLabel"));
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.vmcharts.dswritelatency.chartTitle"));
  vmRepPropsMap.put("vmDatastoreWriteLatency", eachRepPropsMap);
  
  // The top-usage entries carry only repObject and chartTitle, so getting COL_NAME, COL_ALIAS or
  // yaxisLabel from them gives null. No group array holds these keys, so the group-based methods
  // never return them; only getPropMap reaches them.
  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostTopCPUUsageReport");
  eachRepPropsMap.put("chartTitle", NmsUtil.GetString("webclient.vimonitor.charts.TopVHostCPUUsage"));
  vmRepPropsMap.put("topVHostCPUUsage",eachRepPropsMap);
  
  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostTopDiskUsageReport");
  eachRepPropsMap.put("chartTitle", "webclient.vimonitor.charts.TopVHostDiskUsage");
  vmRepPropsMap.put("topVHostDiskUsage",eachRepPropsMap);
  
  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostTopMemoryUsageReport");
  eachRepPropsMap.put("chartTitle", "webclient.vimonitor.charts.TopVHostMemoryUsage");
  vmRepPropsMap.put("topVHostMemoryUsage",eachRepPropsMap);
  
  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VHostTopNetworkUsageReport");
  eachRepPropsMap.put("chartTitle", "webclient.vimonitor.charts.TopVHostNetworkUsage");
  vmRepPropsMap.put("topVHostNetworkUsage",eachRepPropsMap);
  
  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMTopMemoryUsageReport");
  eachRepPropsMap.put("chartTitle", "webclient.vimonitor.charts.TopVMMemoryUsage");
  vmRepPropsMap.put("topVMMemoryUsage",eachRepPropsMap);
  
  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMTopNetworkUsageReport");
  eachRepPropsMap.put("chartTitle", "webclient.vimonitor.charts.TopVMNetworkUsage");
  vmRepPropsMap.put("topVMNetworkUsage",eachRepPropsMap);
  
  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMTopDiskUsageReport");
  eachRepPropsMap.put("chartTitle", "webclient.vimonitor.charts.TopVMDiskUsage");
  vmRepPropsMap.put("topVMDiskUsage",eachRepPropsMap);
  
  eachRepPropsMap = new HashMap(5);
  eachRepPropsMap.put("repObject", "com.calvodex.opmanager.vservers.reports.client.VMTopCPUUsageReport");
  eachRepPropsMap.put("chartTitle", "webclient.vimonitor.charts.TopVMCPUUsage");
  vmRepPropsMap.put("topVMCPUUsage",eachRepPropsMap);
  
 }

 /**
  * Element order is display order for getRelatedReportTypes and reportNameWithDisplayName. Element
  * 0 is what getDefaultReport returns; for this group that is hostCPUUsage. These arrays are
  * instance fields, but repTypesMap keeps references to the ones from the first instance.
  */
 private String[] hostCPUReports = {"hostCPUUsage","hostCPUUsed","hostCPUIdle","hostCPUOverallUsage"};
 /**
  * Ten host disk keys. With any type other than "ESXServer", hostDiskNoBusReset and
  * hostDiskNoAbort are filtered out, leaving eight.
  */
 private String[] hostDiskReports = {"hostDiskUsage","hostDiskRead","hostDiskWrite","hostDiskNoReads","hostDiskNoWrites","hostDiskNoBusReset","hostDiskNoAbort","hostDiskReadLatency","hostDiskWriteLatency","hostDiskSpaceUsage"};
 /**
  * Every key in this group is on the exclusion list, so for a non-ESXServer type the group adds
  * nothing to the result.
  */
 private String[] hostDatastoreReports = {"hostDatastoreRead","hostDatastoreWrite","hostDatastoreNumRead","hostDatastoreNumWrite","hostDatastoreReadLatency","hostDatastoreWriteLatency","hostDatastoreNorLatency","hostDatastoreIops"};
 /**
  * Nine keys. Six are excluded for a non-ESXServer type, leaving Usage, Used and Active.
  */
 private String[] hostMemoryReports = {"hostMemoryUsage","hostMemoryUsed","hostMemoryActive","hostMemoryOverhead","hostMemoryShared","hostMemorySharedCommon","hostMemorySwapIn","hostMemorySwapOut","hostMemorySwapUsed"};
 /**
  * All five network keys are kept regardless of server type.
  */
 private String[] hostNetworkReports ={"hostNetworkUsage","hostNetworkRX","hostNetworkTX","hostNetworkRXPak","hostNetworkTXPak"};

 /**
  * Per-VM groups, read by getHostPerVMReportTypeNames. Together they hold 25 keys. Eight are on
  * the exclusion list, so a non-ESXServer type yields 17 entries.
  */
 private String[] hostCPUPerVMReports = {"hostCPUUtilizPerVM","hostCPUUsagePerVM","hostCPUUsedPerVM","hostCPUWaitPerVM","hostCPUReadyPerVM"};
 private String[] hostDiskPerVMReports = {"hostDiskReadPerVM","hostDiskWritePerVM","hostDisknumReadPerVM","hostDisknumWritePerVM","hostDisknumResetPerVM"};
 private String[] hostDatastorePerVMReports = {"hostDatastoreReadPerVM","hostDatastoreWritePerVM","hostDatastoreNumReadPerVM","hostDatastoreNumWritePerVM"};
 private String[] hostMemoryPerVMReports = {"hostMemSwapPerVM","hostMemSharedPerVM","hostMemOverheadPerVM","hostMemActivePerVM","hostMemUsagePerVM","hostMemConsumedPerVM"};
 private String[] hostNetworkPerVMReports ={"hostNetUsagePerVM","hostNetTXPakPerVM","hostNetRXPakPerVM","hostNetRXPerVM","hostNetTXPerVM"};

 /**
  * Six keys, including hypervmCPUUsed, which shares its property map with vmCPUUsed.
  * getDefaultReport("vmCPUReports") gives vmCPUUsage.
  */
 private String[] vmCPUReports = {"vmCPUUsage","vmCPUUsed","vmCPUReady","vmCPUWait","vmCPUOverallUsage","hypervmCPUUsed"};
 /**
  * vmDiskNumReset is dropped for non-ESXServer types, leaving four disk reports.
  */
 private String[] vmDiskReports = {"vmDiskReadKbps","vmDiskWriteKbps","vmDiskNumRead","vmDiskNumWrite","vmDiskNumReset"};
 /**
  * All six VM datastore keys are excluded for non-ESXServer types.
  */
 private String[] vmDatastoreReports = {"vmDatastoreRead","vmDatastoreWrite","vmDatastoreNumRead","vmDatastoreNumWrite","vmDatastoreReadLatency","vmDatastoreWriteLatency"};
 /**
  * vmMemCtrl, vmMemShared and vmMemSwaped are excluded for non-ESXServer types, leaving four.
  */
 private String[] vmMemoryReports ={"vmMemUsage","vmMemActive","vmMemCtrl","vmMemOverhead","vmMemShared","vmMemSwaped","vmMemConsumed"};
 private String[] vmNetworkReports = {"vmNetworkUsage","vmNetworkRXkbps","vmNetworkTXkbps","vmNetworkTXNum","vmNetworkRXNum"};

 /**
  * Registers all fifteen arrays under group keys spelled like their field names. A caller passes a
  * string such as "vmDiskReports" to getRelatedReportTypes or getDefaultReport. The map holds the
  * arrays by reference, so the lists read here and in the type-name methods are the same objects.
  */
 private void initReportTypes()
 {
  repTypesMap.put("hostNetworkPerVMReports",hostNetworkPerVMReports);
  repTypesMap.put("hostMemoryPerVMReports",hostMemoryPerVMReports);
  repTypesMap.put("hostCPUPerVMReports",hostCPUPerVMReports);
  repTypesMap.put("hostDiskPerVMReports",hostDiskPerVMReports);
  repTypesMap.put("hostDatastorePerVMReports",hostDatastorePerVMReports);

  repTypesMap.put("hostMemoryReports",hostMemoryReports);
  repTypesMap.put("hostNetworkReports",hostNetworkReports);
  repTypesMap.put("hostCPUReports",hostCPUReports);
  repTypesMap.put("hostDiskReports",hostDiskReports);
  repTypesMap.put("hostDatastoreReports",hostDatastoreReports);

  repTypesMap.put("vmCPUReports",vmCPUReports);
  repTypesMap.put("vmDiskReports",vmDiskReports);
  repTypesMap.put("vmDatastoreReports",vmDatastoreReports);
  repTypesMap.put("vmMemoryReports",vmMemoryReports);
  repTypesMap.put("vmNetworkReports",vmNetworkReports);
 }

 /**
  * Gives each of the fifteen group keys a readable label. Each per-VM group shares the label of
  * its host group; for example, hostCPUPerVMReports and hostCPUReports both map to "Host CPU
  * reports".
  */
 private void initReportGroupNames()
 {
  repGroupNameMap.put("hostCPUReports", "Host CPU reports");
  repGroupNameMap.put("hostDiskReports", "Host Disk reports");
  repGroupNameMap.put("hostDatastoreReports", "Host Datastore reports");
  repGroupNameMap.put("hostMemoryReports", "Host Memory reports");
  repGroupNameMap.put("hostNetworkReports", "Host Network reports");

  repGroupNameMap.put("hostNetworkPerVMReports", "Host Network reports");
  repGroupNameMap.put("hostMemoryPerVMReports", "Host Memory reports");
  repGroupNameMap.put("hostDiskPerVMReports", "Host Disk reports");
  repGroupNameMap.put("hostDatastorePerVMReports", "Host Datastore reports");
  repGroupNameMap.put("hostCPUPerVMReports", "Host CPU reports");

  repGroupNameMap.put("vmCPUReports", "Virtual Machine CPU reports");
  repGroupNameMap.put("vmDiskReports", "Virtual Machine Disk reports");
  repGroupNameMap.put("vmDatastoreReports", "Virtual Machine Datastore reports");
  repGroupNameMap.put("vmMemoryReports", "Virtual Machine Memory reports");
  repGroupNameMap.put("vmNetworkReports", "Virtual Machine Network reports");
 }


 /**
  * Returns the stored property map itself, not a copy, or null for a key that was never added.
  * Every value init() puts is a HashMap, so the cast succeeds for each known key.
  */
 public Map getPropMap(String key)
 {
  Map map = (HashMap) vmRepPropsMap.get(key);
  return map;
 }

 /**
  * Static, yet it reads a map that only the constructor fills. Before the first getInstance() it
  * returns null for every key; afterwards it returns null only for unknown keys.
  */
 public static String getRepGroupName(String key)
 {
  String groupName = (String) repGroupNameMap.get(key);
  return groupName;
 }

 /**
  * Lists a group's reports as Properties objects, each with "key" set to the report key and
  * "value" set to its chart title, in array order. For example, "hostCPUReports" gives four
  * entries starting with hostCPUUsage. An unknown group key gives an empty list rather than null.
  */
 public List getRelatedReportTypes(String reportType)
 {
  List list = new ArrayList();
  String[] str = (String[]) repTypesMap.get(reportType);
  if(str != null && str.length > 0)
  {
   for(int i =0;i<str.length;i++)
   {
    // Properties extends Hashtable, which throws NullPointerException for a null value. Every
    // report named in a group therefore needs a property map with a chartTitle. A name with no map
    // at all fails one step earlier, on getPropMap(...).get.
    Properties prop = new Properties();
    prop.put("key",str[i]);
    prop.put("value",getPropMap(str[i]).get("chartTitle"));
    list.add(prop);
   }
  }
  return list;
 }

 /**
  * Builds a new list of 34 report keys on each call, so callers may change it freely.
  * reportNameWithDisplayName uses it to drop these reports when the type is not "ESXServer".
  * contains() on it is a linear scan.
  */
 public List getReportTypesNotRelatedToHyperVServer()
 {
  List list = new ArrayList();
  list.add("hostDiskNoBusReset");
  list.add("hostDiskNoAbort");
  list.add("hostMemoryOverhead");
  list.add("hostMemoryShared");
  list.add("hostMemorySharedCommon");
  list.add("hostMemorySwapIn");
  list.add("hostMemorySwapOut");
  list.add("hostMemorySwapUsed");

  list.add("hostCPUUsagePerVM");
  list.add("hostDisknumResetPerVM");
  list.add("hostMemSwapPerVM");
  list.add("hostMemSharedPerVM");

  list.add("vmDiskNumReset");
  list.add("vmMemCtrl");
  list.add("vmMemShared");
  list.add("vmMemSwaped");

  list.add("hostDatastoreRead");
  list.add("hostDatastoreWrite");
  list.add("hostDatastoreNumRead");
  list.add("hostDatastoreNumWrite");
  list.add("hostDatastoreReadLatency");
  list.add("hostDatastoreWriteLatency");
  list.add("hostDatastoreNorLatency");
  list.add("hostDatastoreIops");
  
  list.add("vmDatastoreRead");
  list.add("vmDatastoreWrite");
  list.add("vmDatastoreNumRead");
  list.add("vmDatastoreNumWrite");
  list.add("vmDatastoreReadLatency");
  list.add("vmDatastoreWriteLatency");
  
  list.add("hostDatastoreReadPerVM");
  list.add("hostDatastoreWritePerVM");
  list.add("hostDatastoreNumReadPerVM");
  list.add("hostDatastoreNumWritePerVM");

  return list;
 }
 /**
  * Returns the first key of the named group, for example "vmMemUsage" for "vmMemoryReports".
  * Returns null when the group key is unknown.
  */
 public String getDefaultReport(String reportType)
 {
  String[] str = (String[]) repTypesMap.get(reportType);
  if(str != null && str.length > 0)
  {
   return str[0];
  }
  return null;
 }

  /**
   * Maps each report key to three column names: the instance column that separates series, the
   * x-axis column and the y-axis column. Every constant shown uses COLLECTIONTIME for the x axis.
   * The enum does not read the singleton's maps, so it can be used before getInstance() runs.
   */
  public enum ChartProps
  {
    hostCPUUsage("hostCPUUsage", "CPU_NAME", "COLLECTIONTIME", "AVG_CPUUSAGE_PERC")
    , hostCPUUsed("hostCPUUsed", "CPU_NAME", "COLLECTIONTIME", "AVG_CPU_USED_MILLISEC")
    , hostCPUIdle("hostCPUIdle", "CPU_NAME", "COLLECTIONTIME", "AVG_CPU_IDLE_MILLISEC")
    , hostCPUOverallUsage("hostCPUOverallUsage", "VHOST_NAME", "COLLECTIONTIME", "AVG_CPUUSAGE_PERC")
    , hostDiskUsage("hostDiskUsage", "VHOST_NAME", "COLLECTIONTIME", "AVG_DISK_USAGE_KBPS")
    , hostDiskRead("hostDiskRead", "CANONICAL_NAME", "COLLECTIONTIME", "AVG_READ_TRAFFIC_KBPS")
    , hostDiskWrite("hostDiskWrite", "CANONICAL_NAME", "COLLECTIONTIME", "AVG_WRITE_TRAFFIC_KBPS")
    , hostDiskNoReads("hostDiskNoReads", "CANONICAL_NAME", "COLLECTIONTIME", "AVG_NO_OF_READS")
    , hostDiskNoWrites("hostDiskNoWrites", "CANONICAL_NAME", "COLLECTIONTIME", "AVG_NO_OF_WRITES")
    , hostDiskNoBusReset("hostDiskNoBusReset", "CANONICAL_NAME", "COLLECTIONTIME", "AVG_NO_OF_BUSRESET")
    , hostDiskNoAbort("hostDiskNoAbort", "CANONICAL_NAME", "COLLECTIONTIME", "AVG_NO_OF_ABORTS")
    , hostDiskReadLatency("hostDiskReadLatency", "CANONICAL_NAME", "COLLECTIONTIME", "AVG_TOTAL_WRITE_LATENCY")
    , hostDiskWriteLatency("hostDiskWriteLatency", "CANONICAL_NAME", "COLLECTIONTIME", "AVG_TOTAL_READ_LATENCY")
    , hostDiskSpaceUsage("hostDiskSpaceUsage", "DATASTORE_NAME", "COLLECTIONTIME", "DISK_USAGEGB")
    , hostDatastoreRead("hostDatastoreRead", "DATASTORE_NAME", "COLLECTIONTIME", "AVG_READ_KBPS")
    , hostDatastoreWrite("hostDatastoreWrite", "DATASTORE_NAME", "COLLECTIONTIME", "AVG_WRITE_KBPS")
    , hostDatastoreNumRead("hostDatastoreNumRead", "DATASTORE_NAME", "COLLECTIONTIME", "AVG_NUM_READ")
    , hostDatastoreNumWrite("hostDatastoreNumWrite", "DATASTORE_NAME", "COLLECTIONTIME", "AVG_NUM_WRITE")
    , hostDatastoreReadLatency("hostDatastoreReadLatency", "DATASTORE_NAME", "COLLECTIONTIME", "AVG_READ_LATENCY")
    , hostDatastoreWriteLatency("hostDatastoreWriteLatency", "DATASTORE_NAME", "COLLECTIONTIME", "AVG_WRITE_LATENCY")
    , hostDatastoreNorLatency("hostDatastoreNorLatency", "DATASTORE_NAME", "COLLECTIONTIME", "AVG_NORMALIZED_LATENCY")
    , hostDatastoreIops("hostDatastoreIops", "DATASTORE_NAME", "COLLECTIONTIME", "AVG_AGG_IO_OPERS")
    , hostMemoryUsage("hostMemoryUsage", "VHOST_NAME", "COLLECTIONTIME", "AVG_MEM_UTILPERC")
    , hostMemoryUsed("hostMemoryUsed", "VHOST_NAME", "COLLECTIONTIME", "AVG_MEM_USEDKB")
    , hostMemoryActive("hostMemoryActive", "VHOST_NAME", "COLLECTIONTIME", "AVG_MEM_ACTIVEKB")
    , hostMemoryOverhead("hostMemoryOverhead", "VHOST_NAME", "COLLECTIONTIME", "AVG_MEM_OVERHEADKB")
    , hostMemoryShared("hostMemoryShared", "VHOST_NAME", "COLLECTIONTIME", "AVG_MEM_SHAREDKB")
    , hostMemorySharedCommon("hostMemorySharedCommon", "VHOST_NAME", "COLLECTIONTIME", "AVG_MEM_SHARED_COMMONKB")
    , hostMemorySwapIn("hostMemorySwapIn", "VHOST_NAME", "COLLECTIONTIME", "AVG_MEM_SWAPIN")
    , hostMemorySwapOut("hostMemorySwapOut", "VHOST_NAME", "COLLECTIONTIME", "AVG_MEM_SWAPOUT")
    , hostMemorySwapUsed("hostMemorySwapUsed", "VHOST_NAME", "COLLECTIONTIME", "AVG_MEM_SWAPUSEDKB")
    , hostNetworkUsage("hostNetworkUsage", "UPLINK_NAME", "COLLECTIONTIME", "AVG_NETWORK_USAGE")
    , hostNetworkRX("hostNetworkRX", "UPLINK_NAME", "COLLECTIONTIME", "AVG_RX_TRAFFIC_KBPS")
    , hostNetworkTX("hostNetworkTX", "UPLINK_NAME", "COLLECTIONTIME", "AVG_TX_TRAFFIC_KBPS")
    , hostNetworkRXPak("hostNetworkRXPak", "UPLINK_NAME", "COLLECTIONTIME", "AVG_RX_NUM_PACKETS")
    , hostNetworkTXPak("hostNetworkTXPak", "UPLINK_NAME", "COLLECTIONTIME", "AVG_TX_NUM_PACKETS")
    , vmCPUUsage("vmCPUUsage", "CPU_NAME", "COLLECTIONTIME", "AVG_CPUUSAGE_MHZ")
    , vmCPUUsed("vmCPUUsed", "CPU_NAME", "COLLECTIONTIME", "AVG_CPU_USED_MILLISEC")
    , hypervmCPUUsed("hypervmCPUUsed", "CPU_NAME", "COLLECTIONTIME", "AVG_CPU_USED_MILLISEC")
    , vmCPUReady("vmCPUReady", "CPU_NAME", "COLLECTIONTIME", "AVG_CPU_READY_MILLISEC")
    , vmCPUWait("vmCPUWait", "CPU_NAME", "COLLECTIONTIME", "AVG_CPU_WAIT_MILLISEC")
    , vmCPUOverallUsage("vmCPUOverallUsage", "VM_NAME", "COLLECTIONTIME", "AVG_CPU_USAGEPERC")

    , vmDiskReadKbps("vmDiskReadKbps", "CANONICAL_NAME", "COLLECTIONTIME", "AVG_READ_KBPS")
    , vmDiskWriteKbps("vmDiskWriteKbps", "CANONICAL_NAME", "COLLECTIONTIME", "AVG_WRITE_KBPS")
    , vmDiskNumRead("vmDiskNumRead", "CANONICAL_NAME", "COLLECTIONTIME", "AVG_NUM_READ")
    , vmDiskNumWrite("vmDiskNumWrite", "CANONICAL_NAME", "COLLECTIONTIME", "AVG_NUM_WRITE")
    , vmDiskNumReset("vmDiskNumReset", "CANONICAL_NAME", "COLLECTIONTIME", "AVG_NUM_BUSRESET")

    , vmDatastoreRead("vmDatastoreRead", "DATASTORE_NAME", "COLLECTIONTIME", "AVG_READ_KBPS")
    , vmDatastoreWrite("vmDatastoreWrite", "DATASTORE_NAME", "COLLECTIONTIME", "AVG_WRITE_KBPS")
    , vmDatastoreNumRead("vmDatastoreNumRead", "DATASTORE_NAME", "COLLECTIONTIME", "AVG_NUM_READ")
    , vmDatastoreNumWrite("vmDatastoreNumWrite", "DATASTORE_NAME", "COLLECTIONTIME", "AVG_NUM_WRITE")
    , vmDatastoreReadLatency("vmDatastoreReadLatency", "DATASTORE_NAME", "COLLECTIONTIME", "AVG_READ_LATENCY")
    , vmDatastoreWriteLatency("vmDatastoreWriteLatency", "DATASTORE_NAME", "COLLECTIONTIME", "AVG_WRITE_LATENCY")

    , vmMemUsage("vmMemUsage", "VM_NAME", "COLLECTIONTIME", "AVG_MEM_USAGEPERC")
    , vmMemActive("vmMemActive", "VM_NAME", "COLLECTIONTIME", "AVG_MEM_ACTIVEKB")
    , vmMemCtrl("vmMemCtrl", "VM_NAME", "COLLECTIONTIME", "AVG_MEM_CTRLKB")
    , vmMemOverhead("vmMemOverhead", "VM_NAME", "COLLECTIONTIME", "AVG_MEM_OVERHEADKB")
    , vmMemShared("vmMemShared", "VM_NAME", "COLLECTIONTIME", "AVG_MEM_SHAREDKB")
    , vmMemSwaped("vmMemSwaped", "VM_NAME", "COLLECTIONTIME", "AVG_MEM_SWAPPEDKB")
    , vmMemConsumed("vmMemConsumed", "VM_NAME", "COLLECTIONTIME", "AVG_MEM_CONSUMEDKB")

    , vmNetworkUsage("vmNetworkUsage", "VMNIC_ENTITYNAME", "COLLECTIONTIME", "AVG_NETWORKUSAGE")
    , vmNetworkRXkbps("vmNetworkRXkbps", "VMNIC_ENTITYNAME", "COLLECTIONTIME", "AVG_RX_TRAFFIC_KBPS")
    , vmNetworkTXkbps("vmNetworkTXkbps", "VMNIC_ENTITYNAME", "COLLECTIONTIME", "AVG_TX_TRAFFIC_KBPS")
    , vmNetworkTXNum("vmNetworkTXNum", "VMNIC_ENTITYNAME", "COLLECTIONTIME", "AVG_TX_NUM_PACKETS")
    , vmNetworkRXNum("vmNetworkRXNum", "VMNIC_ENTITYNAME", "COLLECTIONTIME", "AVG_RX_NUM_PACKETS")

    , hostCPUUtilizPerVM("hostCPUUtilizPerVM", "VM_NAME", "COLLECTIONTIME", "AVG_CPU_USAGEPERC")
    , hostCPUUsagePerVM("hostCPUUsagePerVM", "VM_NAME", "COLLECTIONTIME", "AVG_CPUUSAGE_MHZ")
    , hostCPUUsedPerVM("hostCPUUsedPerVM", "VM_NAME", "COLLECTIONTIME", "AVG_CPU_USED_MILLISEC")
    , hostCPUWaitPerVM("hostCPUWaitPerVM", "VM_NAME", "COLLECTIONTIME", "AVG_CPU_WAIT_MILLISEC")
    , hostCPUReadyPerVM("hostCPUReadyPerVM", "VM_NAME", "COLLECTIONTIME", "AVG_CPU_READY_MILLISEC")

    , hostDiskReadPerVM("hostDiskReadPerVM", "VM_NAME", "COLLECTIONTIME", "AVG_READ_KBPS")
    , hostDiskWritePerVM("hostDiskWritePerVM", "VM_NAME", "COLLECTIONTIME", "AVG_WRITE_KBPS")
    , hostDisknumReadPerVM("hostDisknumReadPerVM", "VM_NAME", "COLLECTIONTIME", "AVG_NUM_READ")
    , hostDisknumWritePerVM("hostDisknumWritePerVM", "VM_NAME", "COLLECTIONTIME", "AVG_NUM_WRITE")
    , hostDisknumResetPerVM("hostDisknumResetPerVM", "VM_NAME", "COLLECTIONTIME", "AVG_NUM_BUSRESET")

    , hostDatastoreReadPerVM("hostDatastoreReadPerVM", "VM_NAME", "COLLECTIONTIME", "AVG_READ_KBPS")
    , hostDatastoreWritePerVM("hostDatastoreWritePerVM", "VM_NAME", "COLLECTIONTIME", "AVG_WRITE_KBPS")
    , hostDatastoreNumReadPerVM("hostDatastoreNumReadPerVM", "VM_NAME", "COLLECTIONTIME", "AVG_NUM_READ")
    , hostDatastoreNumWritePerVM("hostDatastoreNumWritePerVM", "VM_NAME", "COLLECTIONTIME", "AVG_NUM_WRITE")

    , hostMemSwapPerVM("hostMemSwapPerVM", "VM_NAME", "COLLECTIONTIME", "AVG_MEM_SWAPPEDKB")
    , hostMemSharedPerVM("hostMemSharedPerVM", "VM_NAME", "COLLECTIONTIME", "AVG_MEM_SHAREDKB")
    , hostMemOverheadPerVM("hostMemOverheadPerVM", "VM_NAME", "COLLECTIONTIME", "AVG_MEM_OVERHEADKB")
    , hostMemActivePerVM("hostMemActivePerVM", "VM_NAME", "COLLECTIONTIME", "AVG_MEM_ACTIVEKB")
    , hostMemUsagePerVM("hostMemUsagePerVM", "VM_NAME", "COLLECTIONTIME", "AVG_MEM_USAGEPERC")
    , hostMemConsumedPerVM("hostMemConsumedPerVM", "VM_NAME", "COLLECTIONTIME", "AVG_MEM_CONSUMEDKB")

    , hostNetUsagePerVM("hostNetUsagePerVM", "VM_NAME", "COLLECTIONTIME", "AVG_NETWORKUSAGE")
    , hostNetTXPakPerVM("hostNetTXPakPerVM", "VM_NAME", "COLLECTIONTIME", "AVG_TX_NUM_PACKETS")
    , hostNetRXPakPerVM("hostNetRXPakPerVM", "VM_NAME", "COLLECTIONTIME", "AVG_RX_NUM_PACKETS")
    , hostNetRXPerVM("hostNetRXPerVM", "VM_NAME", "COLLECTIONTIME", "AVG_RX_TRAFFIC_KBPS")
    , hostNetTXPerVM("hostNetTXPerVM", "VM_NAME", "COLLECTIONTIME", "AVG_TX_TRAFFIC_KBPS");

    /**
     * The report key this constant describes; in the shown constants it is spelled the same as the
     * constant's name.
     */
    private final String reportType;

    /**
     * Instance column, such as CPU_NAME, CANONICAL_NAME or VM_NAME, returned by getInstanceValue.
     */
    private final String instance;

    private final String xAxisVal;

    /**
     * Y-axis column, usually an AVG_ column; for example, vmMemUsage plots AVG_MEM_USAGEPERC.
     */
    private final String yAxisVal;

    ChartProps(String reportType, String instance, String xAxisVal, String yAxisVal)
    {
      this.reportType = reportType;
      this.instance = instance;
      this.xAxisVal = xAxisVal;
      this.yAxisVal = yAxisVal;
    }

    public String getReportType()
    {
      return reportType;
    }

    public String getInstanceValue()
    {
      return instance;
    }

    public String getXAxisValue()
    {
      return xAxisVal;
    }

    public String getYAxisValue()
    {
      return yAxisVal;
    }

    /**
     * Report key to constant, keyed by name(), so entityMap.get("vmMemUsage") gives the vmMemUsage
     * constant and an unknown key gives null. The field is public, static and mutable. The 10 is
     * only an initial capacity.
     */
    public static Map<String, ChartProps> entityMap = new ConcurrentHashMap<String, ChartProps>(10);

    /**
     * Enum constants are built before the static fields that follow them. entityMap is declared
     * above this block, so it already exists when the loop fills it.
     */
    static
     {
      for(ChartProps en : values())
      {
        entityMap.put(en.name(), en);
      }
     }
   }

  /**
   * Host-level report list, in group order CPU, disk, datastore, memory, network. For "ESXServer"
   * it returns all 36 host keys. For any other non-null type the exclusion list leaves 20 (4 CPU,
   * 8 disk, 3 memory, 5 network).
   */
  public List getHostReportTypeNames(String type)
  {
   List toReturn = new ArrayList();
   List<String[]> dummyList = new ArrayList<String[]>();
   try
   {
   dummyList.add(hostCPUReports);
   dummyList.add(hostDiskReports);
   dummyList.add(hostDatastoreReports);
   dummyList.add(hostMemoryReports);
   dummyList.add(hostNetworkReports);
   toReturn = reportNameWithDisplayName(dummyList,type);
   }
   catch(Exception e)
   {
    e.printStackTrace();
   }
   return toReturn;
  }

  /**
   * Turns report-key groups into Properties for the given server type. Each entry holds policyName
   * (the key), displayName and name (the chart title), protocol, and graphType. Groups are walked
   * in list order, and keys in array order within each group.
   */
  public List reportNameWithDisplayName(List<String[]> dummyList, String type)
  {
   List toReturn = new ArrayList();
   String displayName = null;
   String protocol = null;
   try
   {
   // Only a case-insensitive match with "ESXServer" selects VIWebService; every other string
   // selects VIWMI. A null type throws here, before anything is added, and the catch then returns
   // an empty list.
   protocol = type.equalsIgnoreCase("ESXServer") ? "VIWebService":"VIWMI";
   List hyperVExcludeList = getReportTypesNotRelatedToHyperVServer();
   for(String[] repGroupArr : dummyList)
   {
    for(String repName : repGroupArr)
    {
     boolean isAllowed = true;
     // Filtering applies only under VIWMI. Under VIWebService every key in the groups is kept,
     // including those on the exclusion list.
     if(protocol.equalsIgnoreCase("VIWMI"))
     {
      if(hyperVExcludeList.contains(repName))
       isAllowed = false;
     }
     if(isAllowed)
     {
      Properties prop = new Properties();
      prop.put("policyName",repName);
      // When a key has no property map, the key itself becomes the display name. When the map
      // exists, its chartTitle is used, so that title must not be null or toString() throws.
      if(vmRepPropsMap.get(repName) != null)
      {
       displayName = ((Map)vmRepPropsMap.get(repName)).get("chartTitle").toString();
      }
      else
      {
       displayName = repName;
      }
      prop.put("displayName", displayName);
      // name and displayName always get the same text here; callers reading either key see the
      // chart title or the fallback key.
      prop.put("name",displayName);
      prop.put("protocol",protocol);
      // Every entry is given graphType "multiple" and the protocol chosen above, so all entries in
      // one result share the same protocol.
      prop.put("graphType","multiple");
      toReturn.add(prop);
     }
    }
   }
   }
   catch(Exception e)
   {
    // An exception partway through the loops is printed, and the entries collected so far are
    // still returned, so a caller can get a shortened list without any error signal.
    e.printStackTrace();
   }
   return toReturn;
  }

  /**
   * VM report list, in group order CPU, disk, datastore, memory, network. "ESXServer" gives all 29
   * keys. Any other non-null type leaves 19 (6 CPU, 4 disk, 4 memory, 5 network).
   */
  public List getVMReportTypeNames(String type)
  {
   List toReturn = new ArrayList();
   List<String[]> dummyList = new ArrayList<String[]>();
   try
   {
   dummyList.add(vmCPUReports);
   dummyList.add(vmDiskReports);
   dummyList.add(vmDatastoreReports);
   dummyList.add(vmMemoryReports);
   dummyList.add(vmNetworkReports);
   toReturn = reportNameWithDisplayName(dummyList,type);
   }
   catch(Exception e)
   {
    e.printStackTrace();
   }
   return toReturn;
  }

  /**
   * Per-VM host report list, in the same group order as the other two. "ESXServer" gives all 25
   * keys. Any other non-null type leaves 17, since the per-VM datastore keys and four others are
   * filtered out.
   */
  public List getHostPerVMReportTypeNames(String type)
  {
   List toReturn = new ArrayList();
   List<String[]> dummyList = new ArrayList<String[]>();
   try
   {
   dummyList.add(hostCPUPerVMReports);
   dummyList.add(hostDiskPerVMReports);
   dummyList.add(hostDatastorePerVMReports);
   dummyList.add(hostMemoryPerVMReports);
   dummyList.add(hostNetworkPerVMReports);
   toReturn = reportNameWithDisplayName(dummyList,type);
   }
   catch(Exception e)
   {
    e.printStackTrace();
   }
   return toReturn;
  }
}
