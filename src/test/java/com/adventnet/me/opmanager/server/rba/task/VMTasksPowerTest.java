/*
 * Calls VMTasks.executeTask with a power-on task built around one device, then checks the returned
 * status and the first log entry of the result. A device in the Router category must yield status
 * 1 and an error log whose message is the resource text for an unsupported category, formatted
 * with "Router". A VirtualDevice of type VMware-VM must also yield status 1 and an error log. Its
 * message is not checked.
 */
package com.adventnet.me.opmanager.server.rba.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.server.rba.RBExecutionResult;
import com.adventnet.me.opmanager.server.rba.RunBookConstants;
import com.adventnet.me.opmanager.server.rba.RunBookTask;
import com.adventnet.me.opmanager.server.rba.TaskInput;
import com.adventnet.me.opmanager.server.rba.TaskLog;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.util.NmsUtil;

import testsupport.TestServer;

/** Workflow VM power tasks: refused for a device that is no VM, failing at the connection for a VM whose server is not reachable. */
public class VMTasksPowerTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Only TASK_TYPE is set on the definition, as the string form of VMTasks.POWER_ON.
     */
    private static RunBookTask powerOnTask(OpManagerObject device) {
        RunBookTask.Definition definition = new RunBookTask.Definition();
        definition.additionalProp.setProperty("TASK_TYPE", String.valueOf(VMTasks.POWER_ON));
        return new RunBookTask(definition, device);
    }

    @Test
    void deviceThatIsNoVirtualMachineIsRefused() {
        OpManagerObject router = new OpManagerObject();
        router.setName("rba-router-1");
        router.setCategory("Router");
        router.setMoID(987001L);
        RBExecutionResult result = new RBExecutionResult();

        int status = new VMTasks().executeTask(powerOnTask(router), new TaskInput(1), result);

        assertEquals(1, status);
        TaskLog log = result.getLogs().get(0);
        assertEquals(RunBookConstants.ERROR_STATUS, log.status);
        // The expected message puts "Router" into the first placeholder of the resource string,
        // the same text a caller is shown.
        assertEquals(java.text.MessageFormat.format(NmsUtil.GetString("webclient.workflow.vmtasks.categorynotsupported"), "Router"), log.message);
    }

    @Test
    void powerOnOfAVMWithoutReachableServerFailsAtTheConnection() {
        OpManagerObject vm = new OpManagerObject();
        vm.setName("rba-vm-1");
        vm.setCategory("VirtualDevice");
        // Only the name, category and virtual type are set on this device; it has no moID.
        vm.setVirtualType("VMware-VM");
        RBExecutionResult result = new RBExecutionResult();

        int status = new VMTasks().executeTask(powerOnTask(vm), new TaskInput(1), result);

        assertEquals(1, status);
        TaskLog log = result.getLogs().get(0);
        assertEquals(RunBookConstants.ERROR_STATUS, log.status);
    }
}
