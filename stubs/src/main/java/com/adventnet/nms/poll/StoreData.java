// Stand-in for the host framework's store of collected values: numbers into STATSDATA, text into
// STRINGDATA (for polls whose statistics are on), and each poll's last collection time into
// PolledData.
package com.adventnet.nms.poll;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.util.NmsLogMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class StoreData
{
    private CollectedInfo colinfo;

    public StoreData()
    {
    }

    /** Stores the batch at once. */
    public StoreData(CollectedInfo info)
    {
        this.colinfo = info;
        storeData();
    }

    public void setColinfo(CollectedInfo colinfo) { this.colinfo = colinfo; }

    public void storeData()
    {
        if (colinfo == null) {
            return;
        }
        long time = colinfo.getTime();
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement num = c.prepareStatement("INSERT INTO STATSDATA (POLLID, TTIME, VAL, INSTANCE) VALUES (?, ?, ?, ?)");
             PreparedStatement str = c.prepareStatement("INSERT INTO STRINGDATA (POLLID, TTIME, VALUE, INSTANCE) VALUES (?, ?, ?, ?)");
             PreparedStatement last = c.prepareStatement("UPDATE PolledData SET LASTTIMEVALUE=? WHERE ID=?")) {
            for (Object[] v : colinfo.getValues()) {
                PolledData pd = (PolledData) v[0];
                pd.setLastTimeValue(time);
                last.setLong(1, time);
                last.setLong(2, pd.getId());
                last.executeUpdate();
                if (!pd.isStatsEnabled()) {
                    continue;
                }
                PreparedStatement ps = v[1] instanceof String ? str : num;
                ps.setLong(1, pd.getId());
                ps.setLong(2, time);
                if (v[1] instanceof String) {
                    ps.setString(3, (String) v[1]);
                } else {
                    ps.setBigDecimal(3, new java.math.BigDecimal(v[1].toString()));
                }
                ps.setString(4, (String) v[2]);
                ps.executeUpdate();
            }
        } catch (Exception e) {
            NmsLogMgr.MISCERR.fail("Cannot store collected data", e);
        }
    }
}
