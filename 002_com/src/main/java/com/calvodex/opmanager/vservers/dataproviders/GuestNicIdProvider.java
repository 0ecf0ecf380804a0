/*
 * Keeps VM NIC ids from VMNICProps cached by VM id and then NIC entity name. When a new id is
 * requested with createNew set, it writes the matching row to that table and passes the row to
 * MonitorNotifier.
 */
package com.calvodex.opmanager.vservers.dataproviders;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;

import java.util.Map;

public class GuestNicIdProvider extends DefaultIdProvider
    {
        private static GuestNicIdProvider singletonInstance = null;

        /**
         * Synchronized lazy creation, so only one instance exists; it is registered for refreshes
         * and loaded before it is first returned.
         */
        public static synchronized DefaultIdProvider getInstance()
            {

                if (singletonInstance == null)
                    {
                        singletonInstance = new GuestNicIdProvider();
                        singletonInstance.init();
                        singletonInstance.fillDataMap();
                    }
                return singletonInstance;

            }

        @Override
        public String getQuery()
            {
                final String query = "SELECT VM_ID,VMNIC_ENTITYNAME,VMNIC_ID from VMNICProps order by VMNIC_ID";
                return query;
            }

        @Override
        protected void executeInsert(final long id, final Map criteriaMap) throws Exception
            {
                // The criteria map must hold vm_id as a String of digits under the lowercased
                // column name; another type fails the cast, and the exception reaches getNewId's
                // caller with the cache unchanged.
                final Long vmId = getLong((String) criteriaMap.get("vm_id"));
                final String vmNicName = (String) criteriaMap.get("vmnic_entityname");

                final DataObject insertDO = new WritableDataObject();
                final Row vmNicRow = new Row("VMNICProps");
                vmNicRow.set("VM_ID", vmId);
                vmNicRow.set("VMNIC_ENTITYNAME", vmNicName);
                vmNicRow.set("VMNIC_ID", new Long(id));
                insertDO.addRow(vmNicRow);
                DataAccess.add(insertDO);
                MonitorNotifier.sendData(insertDO, 339);
            }

    }
