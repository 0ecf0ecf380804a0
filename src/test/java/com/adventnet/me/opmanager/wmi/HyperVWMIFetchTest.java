/*
 * Builds WMI fetch properties from a domain credential with WMIDataFetcherUtil and runs the query
 * against the loopback host. It expects a WMIDataException whose error code has a message. It also
 * checks how a user name without a domain is split.
 */
package com.adventnet.me.opmanager.wmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** A Hyper-V WMI query built from a domain credential, run against a host whose WMI service does not answer. */
public class HyperVWMIFetchTest {

    @Test
    void queryToAHostThatDoesNotAnswerEndsWithItsRpcError() {
        Properties cred = new Properties();
        // The backslash splits userName into DOMAIN_NAME before it and USER_NAME after it. The
        // namespace comes back as ROOT\VIRTUALIZATION\V2 even though none is given.
        cred.setProperty("userName", "CORP\\hvadmin");
        cred.setProperty("password", "secret");
        Properties props = WMIDataFetcherUtil.getDataFetcherProps("127.0.0.1", cred, "Msvm_ComputerSystem", Arrays.asList("ElementName", "Name"));

        assertEquals("CORP", props.getProperty("DOMAIN_NAME"));
        assertEquals("hvadmin", props.getProperty("USER_NAME"));
        assertEquals("ROOT\\VIRTUALIZATION\\V2", props.getProperty("NAME_SPACE"));

        WMIDataException ex = assertThrows(WMIDataException.class,
                () -> WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(props));
        assertEquals("0x800706BA", ex.getErrorCode());
        assertNotNull(WMIDataFetcherUtil.getErrorMsgForErrorCode(ex.getErrorCode()));
    }

    @Test
    void userWithoutDomainIsOfTheMachineItself() {
        // Without a backslash the domain is '.', followed by the user and the password in that
        // order.
        assertEquals(Arrays.asList(".", "admin", "pw"), Arrays.asList(WMIDataFetcherUtil.getDomainUsernPwd("admin", "pw")));
    }
}
