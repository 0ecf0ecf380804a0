/*
 * Runs a MySQL reachability check as a status-poll test. performMySQLTest reads the port, user
 * name and password from the test's user properties and opens a MySQLConnection to the target
 * address with the configured timeout. It then returns the connection's response time.
 * test(PollingInfo) turns that number into a TestResult: a non-negative time means success and
 * carries a response-time message, while a negative time means failure at Warning severity.
 */
package com.adventnet.me.opmanager.discovery;

import com.adventnet.nms.applnfw.statuspoll.server.TestData;
import com.adventnet.nms.applnfw.statuspoll.server.TestResult;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.severity.SeverityInfo;

import java.util.Properties;

public class MySQLTest extends TestData {
    String errorMessage;
    int errorSeverityInt = -1;

    @Override
    public TestResult test()
    {
        // Passes no polling info on; the one-argument version never reads pInfo anyway.
        return test(null);
    }

    @Override
    public TestResult test(PollingInfo pInfo)
    {
        TestResult rttObj = new TestResult();
        int rtt = performMySQLTest();
        if (rtt >= 0){
            // Zero is raised to 1 so a success always reports a positive time; a 0 ms connect
            // shows as "Response time: 1 ms".
            if (rtt ==0) {
                rtt = 1;
            }
            // errorMessage is set only on this success path; the failure branch leaves the field
            // as it was.
            errorMessage = new StringBuffer().append("Response time: ").append(rtt).append(" ms").toString(); 
            rttObj.setTestSucceded(true);
        }
        else {
            errorSeverityInt = SeverityInfo.getInstance().getValue("Warning");
            rttObj.setTestSeverity(errorSeverityInt);
            rttObj.setTestSucceded(false);
        }
        rttObj.setMessageToMgr(errorMessage);
        // On failure the negative value is passed through unchanged as the response time.
        rttObj.setResponseTime(rtt);
        return rttObj;
    }

    @Override
    public void setProperties(Properties prop)
    {
        super.setProperties(prop);
    }

    private int performMySQLTest()
    {
        MySQLConnection conn = new MySQLConnection();
        int portNo = 0;
        int responseTime = 0;

        String stringPortNo = getUserProperty("portNo");
        String userName = getUserProperty("userName");
        String password = getUserProperty("password");

        // A missing portNo falls back to 3306; a non-numeric value makes parseInt throw
        // NumberFormatException out of test.
        if (stringPortNo == null)
            portNo = 3306;//default port					
        else
            portNo = Integer.parseInt(stringPortNo);

        boolean connectFailed = false;
        long t1 = System.currentTimeMillis();
        try {
            // Any exception from opening the connection is caught, so the result comes from
            // getResponseTime whether or not the connect worked.
            conn.openConnection(getTargetAddress(),portNo,userName,password,getTimeout());
        } catch (Exception e) {
            connectFailed = true;
        }

        // The sign of this value alone decides success or failure in test.
        return conn.getResponseTime();

    }

    //for testing
    public static void main(String[] args)
    {
        MySQLTest mysqlTest = new MySQLTest();
        mysqlTest.setTargetAddress(args[0]);
        TestResult result = mysqlTest.test();
        System.out.println("RESULT "+result.getTestSucceded());
        System.out.println("Response Time"+result.getResponseTime());
    }
}
