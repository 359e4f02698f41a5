package com.galnevel.udp.link;

import static com.galnevel.transport.link.ctrl.TcpLinkTest.waitFor;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.galnevel.MdgwApplication;
import com.galnevel.TaskManager;
import com.galnevel.TaskState;
import com.galnevel.config.task.entity.UdpSateEzeiAddress;
import com.galnevel.server.DownstreamTest;
import com.galnevel.stats.QuotaStatsRegistry;
import com.galnevel.stats.TaskQuotaStats;
import com.galnevel.transport.link.ctrl.TcpLinkTest;

import stubs.UpstreamStandIn;

/**
 * The UDP ground and satellite tasks of the program, started by its main class, against the
 * stand-in. Multicast: run only inside a network namespace, as UdpLinkTest does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UdpLinksInNamespace {

    private static final String BASE = System.getProperty("basedir");

    private static UpstreamStandIn satelliteMarketData;

    @BeforeClass
    public static void startProgramAndStandIn() throws Exception {
        TcpLinkTest.prepareConfig();
        File properties = new File("cfg/mdgw.properties");
        // Lowering the heartbeat read timeout from 5 to 1 shortens the wait in c_.
        FileUtils.writeStringToFile(properties, FileUtils.readFileToString(properties, "UTF-8")
                .replace("udp.heartbt.read.timeout=5", "udp.heartbt.read.timeout=1"), "UTF-8");
        UpstreamStandIn.launch("--tcp", "2913,2914", "--files", BASE + "/stubs/data/files", "--md", BASE + "/stubs/data/md.txt",
                "--udp", "file:239.1.1.1:3911:ground,md:239.1.2.1:3912:ground,file:239.2.1.1:3913:sate");
        satelliteMarketData = UpstreamStandIn.launch("--md", BASE + "/stubs/data/md.txt", "--udp", "md:239.2.2.1:3914:sate");
        MdgwApplication.main(new String[0]);
    }

    /**
     * data/ is cleared first so the file checks cannot pass on output of the previous test. The
     * helper waits for ref.txt to match byte for byte, for the GBK market-data file to hold the
     * 600001 line, and for mdTask to reach RUNNING.
     */
    private static void startAndWaitForData(String fileTask, String mdTask) throws Exception {
        FileUtils.deleteDirectory(new File("data"));
        assertTrue(TaskManager.getInstance().startTask(fileTask).getSuccess());
        assertTrue(TaskManager.getInstance().startTask(mdTask).getSuccess());
        File received = new File("data/files/ref.txt");
        waitFor("received ref.txt", () -> received.exists()
                && FileUtils.contentEquals(new File(BASE, "stubs/data/files/REFERENCE_FILE/ref.txt"), received));
        File md = new File("data/md/mktdt00.txt");
        waitFor("the MTP market-data file", () -> md.exists() && FileUtils.readFileToString(md, "GBK").contains("600001  |STOCK01"));
        waitFor(mdTask + " running", () -> TaskState.RUNNING == QuotaStatsRegistry.getInstance().getTaskState(mdTask));
    }

    @Test
    public void a_groundTasksWriteTheFilesAndFeedTheStepClient() throws Exception {
        assertTrue(TaskManager.getInstance().switchTransportType(2).getSuccess());
        startAndWaitForData("file-ground", "md-ground");
        // 9132 comes from the copied config, not from freePort. The client logs on, expects a 35=A
        // reply, then a message carrying 48=600000 padded with spaces.
        try (Socket client = new Socket("127.0.0.1", 9132)) {
            client.setSoTimeout(10000);
            client.getOutputStream().write(DownstreamTest.logon("MDGW", 0));
            DownstreamTest.readStep(client, "35=A");
            DownstreamTest.readStep(client, "48=600000  ");
        }
        // Both tasks are stopped so the switch in b_ is not refused, as AdminServerTest shows it
        // is while a task runs.
        assertTrue(TaskManager.getInstance().stopTask("file-ground").getSuccess());
        assertTrue(TaskManager.getInstance().stopTask("md-ground").getSuccess());
    }

    @Test
    public void b_satelliteTasksWriteTheFilesAndFeedTheBinaryClient() throws Exception {
        assertTrue(TaskManager.getInstance().switchTransportType(3).getSuccess());
        startAndWaitForData("file-sate", "md-sate");
        try (Socket client = new Socket("127.0.0.1", 9133)) {
            client.setSoTimeout(10000);
            client.getOutputStream().write(DownstreamTest.login("MDGW", 0));
            DownstreamTest.readBinary(client, "LGIN");
            DownstreamTest.readBinaryProduct(client, "600000");
        }
    }

    @Test
    public void c_satelliteHeartbeatTimeoutSwitchesToTheNextAddress() throws Exception {
        satelliteMarketData.close();
        waitFor("md-sate bound to the second address", () -> {
            for (TaskQuotaStats stats : QuotaStatsRegistry.getInstance().getAllStats()) {
                if ("md-sate".equals(stats.getTaskName()) && stats.getEzeiAddressEntry() instanceof UdpSateEzeiAddress.UdpSateAddressEntry
                        && "239.2.2.2".equals(((UdpSateEzeiAddress.UdpSateAddressEntry) stats.getEzeiAddressEntry()).getUdpSateIp())) {
                    return true;
                }
            }
            return false;
        });
        // Stops every task so nothing runs on when the test ends.
        TaskManager.getInstance().stopAll();
    }
}
