/*
 * Checks IPSLADBUtil's query helpers on VMStats rows written once per class. executeQuery takes a
 * map holding the SQL under "query" and typed "value~Type" parameters under "param", and returns
 * rows as Properties. formIndexMap keys each result row by its first column as a string.
 */
package com.adventnet.me.opmanager.ipsla;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The query maps the VM reports build ("query" with "value~Type" parameters) run on rows the test wrote. */
public class VMReportQueryMapTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // VM 81001 gets three samples (20, 40, 90) and VM 81002 one (5); the expected averages
            // and counts below come from these rows.
            st.executeUpdate("insert into VMStats (VM_ID, COLLECTIONTIME, CPU_USAGEPERC) values (81001, now(), 20), (81001, now(), 40), (81001, now(), 90), (81002, now(), 5)");
        }
    }

    @Test
    void typedParameterSelectsTheVMAndLabelsAreUpperCase() {
        Map queryMap = new HashMap();
        queryMap.put("query", "select VM_ID, CAST(AVG(CPU_USAGEPERC) AS DECIMAL(6,2)) AS avg_cpu_usageperc, MAX(CPU_USAGEPERC) AS max_cpu_usageperc from VMStats where VM_ID = ? group by VM_ID");
        // "81001~Long" binds 81001 as a Long to the single placeholder.
        queryMap.put("param", Arrays.asList("81001~Long"));

        List rows = IPSLADBUtil.executeQuery(queryMap);

        assertEquals(1, rows.size());
        Properties row = (Properties) rows.get(0);
        assertEquals(81001L, ((Number) row.get("VM_ID")).longValue());
        // (20 + 40 + 90) / 3 = 50, cast to DECIMAL(6,2), comes back as BigDecimal 50.00; the
        // lower-case alias is read under an upper-case key.
        assertEquals(new BigDecimal("50.00"), row.get("AVG_CPU_USAGEPERC"));
        assertEquals(90.0, ((Number) row.get("MAX_CPU_USAGEPERC")).doubleValue());
    }

    @Test
    void indexMapIsKeyedByTheFirstColumn() {
        // Counts per VM give "81001" → 3 and "81002" → 1, the keys being the first column turned
        // into strings.
        Map indexMap = IPSLADBUtil.formIndexMap("select VM_ID, COUNT(*) AS SAMPLES from VMStats where VM_ID in (81001, 81002) group by VM_ID");

        assertEquals(2, indexMap.size());
        assertEquals(3L, ((Number) ((Properties) indexMap.get("81001")).get("SAMPLES")).longValue());
        assertEquals(1L, ((Number) ((Properties) indexMap.get("81002")).get("SAMPLES")).longValue());
    }
}
