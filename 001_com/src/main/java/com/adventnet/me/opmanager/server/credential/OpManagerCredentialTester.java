/*
 * Runs one credential test pass across all monitored devices and reacts to the outcome when the
 * watchdog is enabled. run waits a minute on the first start in the process, then calls
 * invokeCredentialTest, then compareAndHandlePollFailures. invokeCredentialTest fills four
 * instance fields: a snapshot of protocol-to-device mappings, the prior run's failures, the
 * devices with no credential associated, and the current failures. compareAndHandlePollFailures
 * reads those fields and triggers background actions for recovered, unassociated and failed
 * device/protocol pairs. Two static flags are shared by every instance: one for the first-start
 * delay and one that callers poll for completion.
 */
package com.adventnet.me.opmanager.server.credential;

import com.adventnet.me.opmanager.watchdog.dc.DataCollWatchDogScheduler;
import com.adventnet.me.opmanager.watchdog.dc.FailedCredentialUtil;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDBackgroundActions;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDConstants;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDDBUtil;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.me.opmanager.watchdog.dc.Protocols;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class OpManagerCredentialTester extends Thread {

	/**
	 * Deep copy of protocol name to device names, taken before the test runs; every "still
	 * monitored" check in compareAndHandlePollFailures reads this copy.
	 */
	private Map<String, List<String>> protocolVsDevices = null;
	/**
	 * Entries are "deviceName::protocol" strings from the previous run, and
	 * compareAndHandlePollFailures splits them on "::".
	 */
	private List<String> previousFailureList = null;
	private List<String> noCredAssoDevice = null;
	/**
	 * Each entry holds deviceName, protocol and reason, plus an optional result that defaults to
	 * "Failed" when notifying.
	 */
	private List<Properties> currentFailureList = null;

	/**
	 * Static, so only the first instance started in this process sleeps before testing; later runs
	 * start immediately.
	 */
	private static boolean isFirstStart = true;
	/**
	 * Static and written without synchronization; it is false while invokeCredentialTest is
	 * running and true once it ends by any path.
	 */
	private static boolean isTestCredCompleted = false;

	@Override
	public void run() {
		/*
		 * 1. Get the pre failed credential list 2. Get the protocol Vs devices list 3.
		 * Invoke credential Test 4. Collect Results 5. Compare the results 6. Do the
		 * actions based on Poller data 7. Store results
		 */
		if (!DataCollWatchDogScheduler.isCredentialTestEnabled()) {
			FailedPDLogger.printLog(1, "TestCredential :: Daily Credential Test Not enabled hence returining...");
			return;
		}
		try {
			// Puts the start time in the thread name, so concurrent or stuck runs can be told
			// apart.
			setName("DC_WatchDog_CredentialTest :: "+FailedPDUtil.uiDateFrmt.format(new Date()));
			if (isFirstStart) {
				// 1 * 60 * 1000L is 60,000 ms, a single one-minute delay.
				Thread.sleep(1 * 60 * 1000L);
				isFirstStart = false;
			}
			// Swallows its own exceptions, so the run-time diagnostic below is still written after
			// a failed test.
			invokeCredentialTest();
			if (FailedPDUtil.isWatchDogEnabled()) {
				// Reads the instance fields set by invokeCredentialTest; after an early return
				// those fields stay null, and the comparison logs and skips.
				compareAndHandlePollFailures(protocolVsDevices, previousFailureList, currentFailureList, noCredAssoDevice);
			}
			// Records the run time in cache and DB regardless of whether the watchdog comparison
			// ran.
			FailedPDUtil.updateDiagnosticValuseInCacheAndDB("lastCredentialTestRunTime", String.valueOf(System.currentTimeMillis()));
		} catch (Exception e) {
			FailedPDLogger.printLog(1, "TestCredential :: Exception :: Problem in initializing TestCredential ...");
		}
	}

	@SuppressWarnings("unchecked")
	public void invokeCredentialTest() {
		BulkCredentialTester tester = null;
		Map<String, List<String>> protocolVsDevices = null;
		try {
			// Cleared at the start and set again in finally, so the empty-mapping early return
			// still reports completion.
			isTestCredCompleted = false;
			protocolVsDevices = FailedPDDBUtil.getInstance().getMonitorsAssociatedProtocolsVsDevicesList();
			if (protocolVsDevices == null || protocolVsDevices.isEmpty()) {
				FailedPDLogger.printLog(1, "TestCredential :: invokeCredentialTest :: protocolVsDevices is empty hence returing");
				return;
			}
			
			// The original map goes to BulkCredentialTester, while this copy, with fresh lists, is
			// what the comparison later reads.
			this.protocolVsDevices = new LinkedHashMap<>();//deep copy protocol vs device list
			for(Map.Entry<String, List<String>> entry : protocolVsDevices.entrySet()) {
				this.protocolVsDevices.put(entry.getKey(), new ArrayList<>(entry.getValue()));
			}
			
			if(FailedPDConstants.isAdditionalLog) {
				FailedPDLogger.printLog(1, "TestCredential :: invokeCredentialTest :: protocolVsDevices ::"+protocolVsDevices);
			}
			// Loaded before the test, and before the stored failure details are replaced below, so
			// it reflects the prior run.
			previousFailureList = loadPreviousFailedCredentialsInfo();
			Properties credentaskProps = new Properties();
			setDefaultTaskProps(credentaskProps);
			tester = new BulkCredentialTester(protocolVsDevices, credentaskProps);
			// Read only after the tester is constructed, because nothing in setDefaultTaskProps
			// puts this key.
			this.noCredAssoDevice = (ArrayList<String>) credentaskProps.get("noCredAssoDevice");
			if(FailedPDConstants.isAdditionalLog) {
				FailedPDLogger.printLog(1, "TestCredential :: invokeCredentialTest :: noCredAssoDevice ::"+noCredAssoDevice);
			}
			this.currentFailureList = tester.test(credentaskProps);
			// Order matters: stored details and the in-memory failed-credential cache are cleared
			// before the new results are written; compareAndHandlePollFailures then refills the
			// cache.
			FailedPDDBUtil.getInstance().removeOldCredentialDetails();
			FailedCredentialUtil.clearFailedCredentialCache();
			FailedPDDBUtil.getInstance().dumpToFailedCredentialsTable(currentFailureList, noCredAssoDevice);
		} catch (Exception e) {
			FailedPDLogger.printErr(1, "TestCredential :: Exception :: invokeCredentialTest ::" + e.getMessage(), e);
		} finally {
			// The flag is set even if the tester is still busy; the check below only logs that
			// case and does not wait.
			isTestCredCompleted = true;
			if (tester != null && !tester.isCompleted()) {
				FailedPDLogger.printLog(1, "TestCredential :: invokeCredentialTest :: Daily Credential Test Thread stil running !!!");
			}
		}
	}

	private void setDefaultTaskProps(Properties credentialProps) {
		// This profile id also makes RESTAPITester report the managed-object name instead of the
		// device name.
		credentialProps.put("profileId", "_OpmDailyCredentialCheck");
		credentialProps.setProperty("skipPassedDevices", "true");
	}

	public List<String> loadPreviousFailedCredentialsInfo() {
		List<String> failedDevVsPro = FailedPDDBUtil.getInstance().loadFailedCredentialDetailsFromDB(false);
		if(FailedPDConstants.isAdditionalLog) {
			FailedPDLogger.printLog(1, "TestCredential :: loadOldData :: Previously Failed Devices ::" + failedDevVsPro);
		}
		return failedDevVsPro;
	}

	/**
	 * Works in three passes. First it drops every previous failure that failed again or has no
	 * credential, leaving pairs that recovered. Then it suspends polling for unassociated pairs.
	 * Then it acts on current failures. A pair is acted on only if the snapshot still lists the
	 * device under that protocol; otherwise it is just logged. Example: previous
	 * ["hostA::WMI","hostB::SNMP"] with a current failure hostB/"SNMPv2" removes hostB::SNMP, so
	 * hostA::WMI gets a "_CredentialPasssed" action if snapshot "WMI" contains hostA.
	 */
	private void compareAndHandlePollFailures(Map<String, List<String>> protocolVsDevices, List<String> previousFailedList, List<Properties> currentlyFailedList, List<String> noCredAssoDevice) {
		if (protocolVsDevices == null || previousFailedList == null || currentlyFailedList == null) {
			FailedPDLogger.printLog(1, "TestCredential :: compareAndHandlePollFailures :: is Null hence Skipping process");
			return;
		}
		String deviceName = null, protocol = null, reason = null;
		if (FailedPDConstants.isAdditionalLog) {
			FailedPDLogger.printLog(1, "TestCredential :: compareAndHandlePollFailures :: protocolVsDevices ::" + protocolVsDevices);
			FailedPDLogger.printLog(1, "TestCredential :: compareAndHandlePollFailures :: previousFailedList ::" + previousFailedList);
			FailedPDLogger.printLog(1, "TestCredential :: compareAndHandlePollFailures :: currentlyFailedList ::" + currentlyFailedList);
			FailedPDLogger.printLog(1, "TestCredential :: compareAndHandlePollFailures :: noCredAssoDevice ::" + noCredAssoDevice);
		}
		// Process Monitor Failure list for credential passed devices
		for (Properties failedProps : currentlyFailedList) {
			deviceName = failedProps.getProperty("deviceName");
			protocol = failedProps.getProperty("protocol");
			// Any SNMP variant is folded to "SNMP" so it matches the stored "device::SNMP" keys
			// and the snapshot's protocol keys.
			if(protocol.contains("SNMP")) {
				protocol = "SNMP";
			}
			if (previousFailedList.contains(deviceName + "::" + protocol)) {
				previousFailedList.remove(deviceName + "::" + protocol);
			}
		}
		List<String> devicesList = null;
		// Unassociated devices use the same "device::protocol" format, so removeAll drops them
		// from the recovered set; they are handled in the next loop.
		previousFailedList.removeAll(noCredAssoDevice);
		for (String previousFailure : previousFailedList) {
			String[] devVsPro = previousFailure.split("::");
			deviceName = devVsPro[0];
			protocol = devVsPro[1];
			devicesList = protocolVsDevices.get(protocol);
			if (devicesList != null && devicesList.contains(deviceName)) {
				// VM protocols use the constructor form with an extra true argument; other
				// protocols use the form without it.
				if (FailedPDConstants.VM_PROTOCOLS.contains(protocol)) {
					if (FailedPDConstants.isAdditionalLog) {
						FailedPDLogger.printLog(1, "TestCredential :: compareAndHandlePollFailures :: Previous Test failed and current Test Passed ::" + deviceName + "::" + protocol);
					}
					FailedPDUtil.getInstance().reactForBackgroundAction(
							new FailedPDBackgroundActions(deviceName, Protocols.valueOf(protocol.toUpperCase()), true, "_CredentialPasssed"));
				} else {
					FailedPDUtil.getInstance().reactForBackgroundAction(
							new FailedPDBackgroundActions(deviceName, Protocols.valueOf(protocol.toUpperCase()), "_CredentialPasssed"));
				}
			} else {
				if (FailedPDConstants.isAdditionalLog) {
					FailedPDLogger.printLog(1, "TestCredential :: compareAndHandlePollFailures :: Previous Test failed and current Test Passed :: device mapping is missing ::"
							+ deviceName + "::" + protocol);
				}
			}
		}
		// Process Credential Not Associated list
		for (String credFailed : noCredAssoDevice) {
			String[] devVsPro = credFailed.split("::");
			deviceName = devVsPro[0];
			protocol = devVsPro[1];
			// Cached before the mapping check, so the pair is recorded as failed even if the
			// device is no longer monitored under it.
			FailedCredentialUtil.addFailedCredentilalInfoToCache(deviceName, protocol);
			devicesList = protocolVsDevices.get(protocol);
			if (devicesList != null && devicesList.contains(deviceName)) {
				if (FailedPDConstants.isAdditionalLog) {
					FailedPDLogger.printLog(1, "TestCredential :: compareAndHandlePollFailures :: Credential not Associated hence checking and suspending the poll ::"
							+ deviceName + "::" + protocol);
				}
				// Passes the fixed value 301 where the failure loop passes the user's suspend
				// preference.
				if (FailedPDConstants.VM_PROTOCOLS.contains(protocol)) {
					FailedPDUtil.getInstance().reactForBackgroundAction(new FailedPDBackgroundActions(deviceName, Protocols.valueOf(protocol.toUpperCase()), true,
							301, "_CredentialNotAssociated"));
				} else {
					FailedPDUtil.getInstance().reactForBackgroundAction(new FailedPDBackgroundActions(deviceName, Protocols.valueOf(protocol.toUpperCase()),
							301, "_CredentialNotAssociated"));
				}
			} else {
				if (FailedPDConstants.isAdditionalLog) {
					FailedPDLogger.printLog(1, "TestCredential :: compareAndHandlePollFailures :: Credential not Associated hence checking and suspending the poll :: device mapping is missing ::" + deviceName + "::" + protocol);
				}
			}
		}
		// Process Monitor Failure list locally
		for (Properties failedProps : currentlyFailedList) {
			deviceName = failedProps.getProperty("deviceName");
			protocol = failedProps.getProperty("protocol");
			if(protocol.contains("SNMP")) {
				protocol = "SNMP";
			}
			FailedCredentialUtil.addFailedCredentilalInfoToCache(deviceName, protocol);
			reason = failedProps.getProperty("reason");
			devicesList = protocolVsDevices.get(protocol);
			if (devicesList != null && devicesList.contains(deviceName)) {
				// A non-zero preference triggers a background action with that value; zero only
				// notifies the failure and leaves polling alone.
				if (FailedCredentialUtil.getCredBasedSuspendPreference() != 0) {
					if (FailedPDConstants.isAdditionalLog) {
						FailedPDLogger.printLog(1, "TestCredential :: compareAndHandlePollFailures :: Credential Failed hence checking and proceeding action "
								+ FailedCredentialUtil.getCredBasedSuspendPreference() + " for ::" + deviceName + "::" + protocol);
					}
					if (FailedPDConstants.VM_PROTOCOLS.contains(protocol)) {
						FailedPDUtil.getInstance().reactForBackgroundAction(new FailedPDBackgroundActions(deviceName, Protocols.valueOf(protocol.toUpperCase()), true,
								FailedCredentialUtil.getCredBasedSuspendPreference(), "_CredentialFailed"));
					} else {
						FailedPDUtil.getInstance().reactForBackgroundAction(new FailedPDBackgroundActions(deviceName, Protocols.valueOf(protocol.toUpperCase()),
								FailedCredentialUtil.getCredBasedSuspendPreference(), "_CredentialFailed"));
					}
				} else {
					// Protocols.valueOf on the upper-cased protocol throws if the name has no
					// matching constant, which ends the whole comparison.
					FailedCredentialUtil.getInstance().notifyFailures(deviceName, Protocols.valueOf(protocol.toUpperCase()), failedProps.getProperty("result", "Failed"), reason, null);
				}
			} else {
				if (FailedPDConstants.isAdditionalLog) {
					FailedPDLogger.printLog(1, "TestCredential :: compareAndHandlePollFailures :: Credential Failed action skipped ::  device mapping is missing ::" + deviceName + "::" + protocol);
				}
			}
		}
	}

	public List<String> getNoCredAssoDevice() {
		return noCredAssoDevice;
	}

	public void setNoCredAssoDevice(List<String> noCredAssoDevice) {
		this.noCredAssoDevice = noCredAssoDevice;
	}
	
	/**
	 * Static, so it reflects the most recent invokeCredentialTest call by any instance.
	 */
	public static boolean isTestCredCompleted() {
		return isTestCredCompleted;
	}

}
