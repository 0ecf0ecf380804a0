/*
 * Takes the discovery filter the category handler holds for Firewall and passes it two found
 * firewalls, one without SNMP and one with. Each call must hand back the same object. Afterwards,
 * both devices must exist in the topology and as ManagedObject rows under the MOIDs set here.
 */
package test;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.FoundFilter;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import testsupport.TestServer;

/** Found firewalls through the Firewall category's discovery filter. */
public class FirewallDiscoveryFilterTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    private static OpManagerObject firewall(long moid, String name, boolean snmp) {
        OpManagerObject fw = new OpManagerObject();
        fw.setName(name);
        fw.setMoID(moid);
        fw.setIpAddress("127.160.3." + (moid % 100));
        fw.setCategory("Firewall");
        fw.setIsSNMP(snmp);
        return fw;
    }

    @Test
    void foundFirewallIsStoredByTheCategoryFilter() throws Exception {
        FoundFilter filter = CategoryHandler.getInstance().getDiscFilter("Firewall");
        assertTrue(filter instanceof FirewallDiscoveryFilter);
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");

        OpManagerObject plain = firewall(1600301, "fw-plain.disc", false);
        // assertSame requires the very instance passed in, not an equal copy.
        assertSame(plain, filter.filterObject(plain, topoAPI));
        // An SNMP firewall of no known vendor: the VPN probe fails and is logged, the firewall is still kept.
        OpManagerObject snmp = firewall(1600302, "fw-snmp.disc", true);
        assertSame(snmp, filter.filterObject(snmp, topoAPI));

        assertTrue(topoAPI.isManagedObjectPresent("fw-plain.disc") && topoAPI.isManagedObjectPresent("fw-snmp.disc"));
        try (Connection c = TestServer.db(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select count(*) from ManagedObject where MOID in (1600301, 1600302)")) {
            rs.next();
            // A count of 2 shows each firewall was stored under the MOID given to it.
            assertTrue(rs.getInt(1) == 2);
        }
    }
}
