package com.me.opmanager.server.cache;

import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.persistence.DataObject;
import com.me.opmanager.server.poll.IntfDataPoller;

import java.util.Vector;

/**
 * Cached view of one monitored interface of a cached device: its identity, the values its poller
 * collected last (octet counters and the time they were read, the rates worked out from them, the
 * operational status) and its threshold details.
 */
public class InterfaceCache {

        private DeviceCache     device            = null;
        private Long            moID              = null;
        private String          name              = null;
        private String          displayName       = null;
        private int             ifIndex;
        private long            ifSpeed;
        private int             operStatus;
        private IntfDataPoller  poller            = null;
        private DataObject      thresholdDO       = null;

        private long            lastInOctets      = -1;
        private long            lastOutOctets     = -1;
        private long            lastCollectedTime = -1;
        private long            inRate            = -1;
        private long            outRate           = -1;

        public InterfaceCache(DeviceCache device, SnmpInterface snmpIntf) {
                this.device = device;
                this.moID = snmpIntf.getMoID();
                this.name = snmpIntf.getName();
                setDetails(snmpIntf);
        }

        private void setDetails(SnmpInterface snmpIntf) {
                this.displayName = snmpIntf.getIfDescr();
                this.ifIndex = snmpIntf.getIfIndex();
                this.ifSpeed = snmpIntf.getIfSpeed();
                this.operStatus = snmpIntf.getIfOperStatus();
        }

        /**
         * The interface's details are read again from the topology object; a changed index or
         * speed makes the last collected values useless for the next rate.
         */
        void updateDetails(SnmpInterface snmpIntf, Vector<String> keysModified) {
                int oldIndex = ifIndex;
                long oldSpeed = ifSpeed;
                setDetails(snmpIntf);
                if (oldIndex != ifIndex || oldSpeed != ifSpeed) {
                        clearLastCollectedValue();
                }
        }

        /**
         * The next poll starts the rates afresh.
         */
        synchronized void clearLastCollectedValue() {
                lastInOctets = -1;
                lastOutOctets = -1;
                lastCollectedTime = -1;
        }

        /**
         * Stores the counters read at the given time; with an earlier reading the rates (bits per
         * second) are worked out, a counter that went back (wrapped or reset) giving none.
         */
        public synchronized void setCollectedValues(int operStatus, long inOctets, long outOctets, long time) {
                this.operStatus = operStatus;
                if (lastCollectedTime > 0 && time > lastCollectedTime && inOctets >= lastInOctets && outOctets >= lastOutOctets) {
                        long seconds = Math.max(1, (time - lastCollectedTime) / 1000);
                        inRate = (inOctets - lastInOctets) * 8 / seconds;
                        outRate = (outOctets - lastOutOctets) * 8 / seconds;
                } else {
                        inRate = -1;
                        outRate = -1;
                }
                lastInOctets = inOctets;
                lastOutOctets = outOctets;
                lastCollectedTime = time;
        }

        void updateThresholdDetails(DataObject intfThDO) {
                this.thresholdDO = intfThDO;
        }

        public DataObject getThresholdDetails() {
                return thresholdDO;
        }

        public DeviceCache getDevice() {
                return device;
        }

        public Long getMoID() {
                return moID;
        }

        public String getName() {
                return name;
        }

        public String getDisplayName() {
                return displayName;
        }

        public int getIfIndex() {
                return ifIndex;
        }

        public long getIfSpeed() {
                return ifSpeed;
        }

        public int getOperStatus() {
                return operStatus;
        }

        public synchronized long getInRate() {
                return inRate;
        }

        public synchronized long getOutRate() {
                return outRate;
        }

        public synchronized long getLastCollectedTime() {
                return lastCollectedTime;
        }

        public IntfDataPoller getPoller() {
                return poller;
        }

        public void setPoller(IntfDataPoller poller) {
                this.poller = poller;
        }

        void removePoller() {
                this.poller = null;
        }
}
