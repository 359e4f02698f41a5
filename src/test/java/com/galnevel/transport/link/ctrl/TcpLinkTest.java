/*
 * Starts the whole gateway in-process on a fresh copy of cfg/ with rewritten ports, next to two
 * UpstreamStandIn servers. It then drives the TCP tasks through TaskManager and checks the results
 * on disk, on a downstream socket and in QuotaStatsRegistry. Name order matters: a_ and b_ use the
 * file-tcp and md-tcp configs as loaded, and c_ rewrites file-tcp to envNum 2 and leaves it so.
 * prepareConfig, freePort and waitFor are also called by UdpLinksInNamespace, so both classes
 * build the same cfg/ and data/ layout in their working directory.
 */
package com.galnevel.transport.link.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.galnevel.FileType;
import com.galnevel.MdgwApplication;
import com.galnevel.TaskManager;
import com.galnevel.TaskState;
import com.galnevel.compress.CommonUtils;
import com.galnevel.config.task.TaskConfigWrapper;
import com.galnevel.config.task.TcpTaskConfig;
import com.galnevel.config.task.entity.TcpEzeiAddress;
import com.galnevel.server.DownstreamTest;
import com.galnevel.stats.QuotaStatsRegistry;
import com.google.gson.reflect.TypeToken;

import stubs.UpstreamStandIn;

/**
 * The program, started by its main class on a copy of cfg/, runs its TCP tasks against the
 * stand-in upstream server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TcpLinkTest {

    /**
     * The source cfg/ and the stubs/data files are read under basedir, while the cfg/ and data/
     * the program uses are written relative to the working directory.
     */
    private static final String BASE = System.getProperty("basedir");

    /**
     * Replaces 9131 in Tcp-Tasks.json, and b_ connects to it as a downstream client.
     */
    private static int vssPort;

    /**
     * Replaces every literal occurrence of from. If from is absent, the file is written back
     * unchanged with no error, so a changed default in the source cfg/ silently keeps its old
     * value.
     */
    private static void replace(String file, String from, String to) throws IOException {
        File target = new File(file);
        FileUtils.writeStringToFile(target, FileUtils.readFileToString(target, StandardCharsets.UTF_8)
                .replace(from, to), StandardCharsets.UTF_8);
    }

    /**
     * The socket is closed before the port is returned, so the port is only likely to be free;
     * another process may bind it before the program does.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The copy of cfg/ with free ports, a switch budget of one loop and a certificate. */
    public static void prepareConfig() throws Exception {
        // Deleting cfg/ and data/ first means no received file or edited setting from an earlier
        // run can satisfy a later check.
        FileUtils.deleteDirectory(new File("cfg"));
        FileUtils.deleteDirectory(new File("data"));
        FileUtils.copyDirectory(new File(BASE, "cfg"), new File("cfg"));
        replace("cfg/mdgw.properties", "http.server.port=9898", "http.server.port=" + freePort());
        // The loop count drops from 2 to 1; c_ relies on this when it expects file-tcp to stop
        // after one pass over its addresses.
        replace("cfg/mdgw.properties", "link.switch.loop.num=2", "link.switch.loop.num=1");
        // The cert directory copied from basedir is replaced by a newly generated PKCS12 keystore
        // made with the running JDK's keytool.
        FileUtils.deleteDirectory(new File("cfg/cert"));
        new File("cfg/cert").mkdirs();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-keysize", "2048", "-alias", "mdgw", "-dname", "CN=mdgw, O=Example Issuer Org",
                "-validity", "30", "-storetype", "PKCS12", "-keystore", "cfg/cert/mdgw.p12",
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        // Blocks until keytool exits; any nonzero exit code fails the setup before the program
        // starts.
        assertEquals(0, keytool.waitFor());
    }

    @BeforeClass
    public static void startProgramAndStandIn() throws Exception {
        // Every edit must be on disk before MdgwApplication.main runs. It runs once for the class,
        // so all tests share one program instance and its task state.
        prepareConfig();
        // envNum 1 reaches the stand-in, envNum 2 the one that refuses every sign-in
        replace("cfg/mdgw.properties", "ezei.file.tcp.port=29@@1", "ezei.file.tcp.port=3@@71");
        replace("cfg/mdgw.properties", "ezei.md.tcp.port=29@@2", "ezei.md.tcp.port=3@@72");
        vssPort = freePort();
        // vssPort is chosen once and written into the task file, so b_ can reach the port the
        // md-tcp task serves on.
        replace("cfg/task/Tcp-Tasks.json", "9131", String.valueOf(vssPort));
        UpstreamStandIn.launch("--tcp", "3171,3172", "--files", BASE + "/stubs/data/files", "--md", BASE + "/stubs/data/md.txt");
        UpstreamStandIn.launch("--tcp", "3271", "--refuse-sign");
        MdgwApplication.main(new String[0]);
    }

    /**
     * Polls up to 300 times, 100 ms apart (about 30 seconds), and returns as soon as the condition
     * holds. An exception from the condition propagates at once instead of being retried. On
     * timeout it throws AssertionError("never " + what), for example "never received ref.txt".
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("never " + what);
    }

    @Test
    public void a_fileTaskWritesTheServedFile() throws Exception {
        assertTrue(TaskManager.getInstance().startTask("file-tcp").getSuccess());
        File served = new File(BASE, "stubs/data/files/REFERENCE_FILE/ref.txt");
        File received = new File("data/files/ref.txt");
        // Comparing contents, not just existence, keeps the check from passing on a file that is
        // still being written.
        waitFor("received ref.txt", () -> received.exists() && FileUtils.contentEquals(served, received));
        assertTrue(TaskManager.getInstance().stopTask("file-tcp").getSuccess());
    }

    @Test
    public void b_marketDataTaskRunsWritesItsFileAndFeedsTheDownstreamClient() throws Exception {
        assertTrue(TaskManager.getInstance().startTask("md-tcp").getSuccess());
        try (Socket client = new Socket("127.0.0.1", vssPort)) {
            client.setSoTimeout(10000);
            // The client logs in, expects the LGIN reply, then a binary product message for
            // 600000.
            client.getOutputStream().write(DownstreamTest.login("MDGW", 0));
            DownstreamTest.readBinary(client, "LGIN");
            DownstreamTest.readBinaryProduct(client, "600000");
        }
        File md = new File("data/md/mktdt00.txt");
        // Decoded as GBK; the wait ends once the line for 600001 appears.
        waitFor("the MTP market-data file", () -> md.exists() && FileUtils.readFileToString(md, "GBK").contains("600001  |STOCK01"));
        waitFor("md-tcp running", () -> TaskState.RUNNING == QuotaStatsRegistry.getInstance().getTaskState("md-tcp"));
        assertTrue(TaskManager.getInstance().stopTask("md-tcp").getSuccess());
    }

    @Test
    public void c_refusedSignInSwitchesAddressUntilTheBudgetIsSpent() throws Exception {
        // The current file-tcp config goes out as JSON, and a textual replace switches envNum from
        // "1" to "2". If the serialized form differs from "envNum":"1", the config loads unchanged
        // and the waits below time out.
        String json = CommonUtils.toJson(TaskManager.getInstance().getTaskInfo("file-tcp").getData());
        TcpTaskConfig task = new TcpTaskConfig();
        task.loadFromWrapper(CommonUtils.fromJson(json.replace("\"envNum\":\"1\"", "\"envNum\":\"2\""),
                new TypeToken<TaskConfigWrapper<FileType, TcpEzeiAddress.TcpAddressEntry>>() { }.getType()));
        assertTrue(TaskManager.getInstance().updateTask("file-tcp", task).getSuccess());
        assertTrue(TaskManager.getInstance().startTask("file-tcp").getSuccess());
        // Reads the address from the TcpTaskConfig instance handed to updateTask.
        waitFor("a switch to the second address", () -> "127.0.0.2".equals(task.getTcpAddress().currentAddress().getRemoteIp()));
        // With one switch loop allowed and every sign-in refused, file-tcp is expected to end in
        // STOPPED.
        waitFor("file-tcp stopped", () -> TaskState.STOPPED == QuotaStatsRegistry.getInstance().getTaskState("file-tcp"));
        // A task stopped after spending its budget must still start and stop again on request.
        assertTrue(TaskManager.getInstance().startTask("file-tcp").getSuccess());
        assertTrue(TaskManager.getInstance().stopTask("file-tcp").getSuccess());
    }
}
