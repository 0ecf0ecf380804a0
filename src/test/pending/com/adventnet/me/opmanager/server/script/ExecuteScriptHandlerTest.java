// Parked: nothing in the program makes a ScriptObject or calls ExecuteScriptHandler (no job runs it from the start),
// so ScriptObject keeps only the getters its callers use and this test can no longer fill one.
package com.adventnet.me.opmanager.server.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.topodb.OpManagerObject;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/**
 * A script monitor's run (ExecuteScriptHandler): on this server the script is written to a file, run as a
 * process and its output read into the result; the error paths give exit code 4 with the reason.
 */
class ExecuteScriptHandlerTest
{
    @BeforeAll
    static void start() throws Exception
    {
        TestServer.start();
    }

    private static ScriptObject script(long id, String body, String cmdLine)
    {
        File dir = new File(System.getProperty("server.home"), "scripts");
        dir.mkdirs();
        OpManagerObject mo = new OpManagerObject();
        mo.setName("script.s002b.test");
        mo.setType("Linux");
        mo.setIpAddress("127.0.0.1");
        mo.setCommunity("public");
        ScriptObject so = new ScriptObject();
        so.setScriptID(id);
        so.setMonitorName("s002b monitor");
        so.setDeviceName("script.s002b.test");
        so.setDNSName("localhost");
        so.setOpManagerObject(mo);
        so.setScriptBody(body);
        so.setCmdLine(cmdLine);
        so.setTimeout(10);
        so.setWorkingDir(dir.getPath());
        return so;
    }

    @Test
    void localScriptRunsAndItsOutputIsRead() throws Exception
    {
        // the handler reads the output the process wrote while it ran (its reader is not awaited after the exit)
        ScriptObject so = script(1750001L, "echo \"Message:checked $1\"\necho Data:\necho /home 42\necho /var 17\nsleep 1\nexit 2\n", "sh ${FileName}.sh ${IPAddress}");
        ScriptResult result = new ExecuteScriptHandler().executeScript(so);
        assertEquals(2, result.getExitCode(), result.toString());
        assertEquals("checked 127.0.0.1", result.getMessage());
        assertEquals("42", result.getData().get("/home"));
        assertEquals("17", result.getData().get("/var"));
        String[] left = new File(so.getWorkingDir()).list((d, n) -> n.startsWith("OPMScript_1750001_"));
        assertEquals(0, left.length, "the script file is removed after the run");
    }

    @Test
    void scriptPastItsTimeoutIsStopped()
    {
        ScriptObject so = script(1750002L, "sleep 20\n", "sh ${FileName}.sh");
        so.setTimeout(1);
        long t = System.currentTimeMillis();
        ScriptResult result = new ExecuteScriptHandler().executeScript(so);
        assertEquals(4, result.getExitCode());
        assertTrue(System.currentTimeMillis() - t < 10000, "stopped at the timeout");
    }

    @Test
    void workingFolderOutsideTheServerIsRefused()
    {
        File marker = new File(System.getProperty("java.io.tmpdir"), "s002b-script-ran");
        marker.delete();
        ScriptObject so = script(1750003L, "touch " + marker.getPath() + "\n", "sh ${FileName}.sh");
        so.setWorkingDir(System.getProperty("java.io.tmpdir"));
        ScriptResult result = new ExecuteScriptHandler().executeScript(so);
        assertEquals(4, result.getExitCode());
        assertEquals("s002b monitor:" + result.getErrMessage(), result.getMessage());
        assertFalse(marker.exists(), "the script did not run");
    }

    @Test
    void remoteScriptNeedsAReachableCliHost()
    {
        ScriptObject so = script(1750004L, "echo hi\n", "sh ${FileName}.sh");
        so.setExecuteFrom(1);
        so.setDNSName("remote.s002b.invalid");
        so.setDeviceName("remote.s002b.invalid");
        ScriptResult noCli = new ExecuteScriptHandler().executeScript(so);
        assertEquals(4, noCli.getExitCode());
        Properties cli = new Properties();
        cli.setProperty("userName", "opm");
        cli.setProperty("passWord", "pw");
        cli.setProperty("protocol", "SSH");
        cli.setProperty("port", "22");
        HRDetails hrd = new HRDetails();
        hrd.setProperties(cli);
        so.setHRDetails(hrd);
        ScriptResult result = new ExecuteScriptHandler().executeScript(so);
        assertEquals(4, result.getExitCode());
        assertTrue(result.getErrMessage().startsWith("Unable to connect to remote.s002b.invalid:22"), result.toString());
    }
}
