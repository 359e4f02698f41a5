/*
 * Starts the gateway in-process on a fresh copy of cfg/ and calls its HTTP admin routes under
 * /mdgw/, checking the JSON replies, the files rewritten under cfg/task and, for timing, the
 * Quartz jobs directly. A process-wide CookieManager carries the session from call to call, so
 * name order matters. a_ ends logged in, b_ changes the password that later logins use, d_ leaves
 * md-tcp stopped, and e_ switches the task file.
 */
package com.galnevel.vertx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.SchedulerRepository;

import com.galnevel.MdgwApplication;
import com.galnevel.TaskState;
import com.galnevel.stats.QuotaStatsRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The admin routes of the program started by its main class, on a copy of cfg/.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdminServerTest {

    /**
     * Set only after the program has started, so a route called earlier would be missing its host
     * and port.
     */
    private static String base;

    @BeforeClass
    public static void startProgram() throws Exception {
        File cfg = new File("cfg");
        FileUtils.deleteDirectory(cfg);
        FileUtils.copyDirectory(new File(System.getProperty("basedir"), "cfg"), cfg);
        // The free HTTP port becomes both the config value and part of base.
        int port = freePort();
        File properties = new File(cfg, "mdgw.properties");
        FileUtils.writeStringToFile(properties, FileUtils.readFileToString(properties, StandardCharsets.UTF_8)
                .replace("http.server.port=9898", "http.server.port=" + port), StandardCharsets.UTF_8);
        File tasks = new File(cfg, "task/Tcp-Tasks.json");
        FileUtils.writeStringToFile(tasks, FileUtils.readFileToString(tasks, StandardCharsets.UTF_8)
                .replace("9131", String.valueOf(freePort())), StandardCharsets.UTF_8);
        // the start must also take an active config without a file timing block
        File active = new File(cfg, "task/TasksActive.json");
        JsonObject activeJson = new JsonParser().parse(FileUtils.readFileToString(active, StandardCharsets.UTF_8)).getAsJsonObject();
        // Removes the quartz.file block. The rewrite uses compact JSON, unlike the spaced form the
        // program writes back later.
        activeJson.getAsJsonObject("quartz").remove("file");
        FileUtils.writeStringToFile(active, activeJson.toString(), StandardCharsets.UTF_8);
        // Installed before any request, so HttpURLConnection stores the session cookie from login
        // and sends it on every later call.
        CookieHandler.setDefault(new CookieManager());
        MdgwApplication.main(new String[0]);
        base = "http://127.0.0.1:" + port + "/mdgw/";
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * A null body makes a GET, and any other body, even an empty one, makes a POST with its UTF-8
     * bytes. Replies with status 400 or above are read from the error stream, so error bodies are
     * parsed too. Every reply must be a JSON object or parsing fails.
     */
    private static JsonObject call(String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        if (null != body) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new JsonParser().parse(IOUtils.toString(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject get(String path) throws IOException {
        return call(path, null);
    }

    private static String taskFile(String name) throws IOException {
        return FileUtils.readFileToString(new File("cfg/task/" + name), StandardCharsets.UTF_8);
    }

    @Test
    public void a_loginChecksTheUserAndGuardsTheTaskRoutes() throws Exception {
        // Unauthenticated, a guarded route returns the login page path in data instead of acting.
        // An empty password, a wrong one, and a correct pair sent only as query parameters with an
        // empty POST body are all refused.
        assertEquals("/mdgw/login.html", get("startTask?taskName=md-tcp").get("data").getAsString());
        assertFalse(call("login", "userName=admin&password=").get("success").getAsBoolean());
        assertFalse(call("login", "userName=admin&password=wrong").get("success").getAsBoolean());
        assertFalse(call("login?userName=admin&password=admin", "").get("success").getAsBoolean());
        assertFalse(get("checkLogged").get("success").getAsBoolean());
        assertTrue(call("login", "userName=admin&password=admin").get("success").getAsBoolean());
        assertTrue(get("checkLogged").get("success").getAsBoolean());
        assertTrue(get("startTask?taskName=md-tcp").get("success").getAsBoolean());
        assertTrue(get("stopTask?taskName=md-tcp").get("success").getAsBoolean());

        // a copy of the identity cookie kept from before the logout no longer logs in
        CookieStore store = ((CookieManager) CookieHandler.getDefault()).getCookieStore();
        // The cookies are copied before logout, so putting them back afterwards tests that the
        // server ended the session, not just that the client dropped the cookie.
        List<HttpCookie> held = new ArrayList<>(store.getCookies());
        assertTrue(get("logout").get("success").getAsBoolean());
        held.forEach(cookie -> store.add(URI.create(base), cookie));
        assertFalse(get("checkLogged").get("success").getAsBoolean());
        // Logging in again leaves an active session for the tests that follow.
        assertTrue(call("login", "userName=admin&password=admin").get("success").getAsBoolean());
    }

    @Test
    public void b_changePwdRewritesTheUserFile() throws Exception {
        // A wrong old password is refused. A correct one rewrites User.json with the new password
        // as the literal "next", which all later logins use.
        assertFalse(call("changePwd", "userName=admin&oldPwd=wrong&newPwd=next").get("success").getAsBoolean());
        assertTrue(call("changePwd", "userName=admin&oldPwd=admin&newPwd=next").get("success").getAsBoolean());
        assertTrue(taskFile("User.json").contains("\"next\""));
        assertTrue(call("login", "userName=admin&password=next").get("success").getAsBoolean());
    }

    @Test
    public void c_updateTaskKeepsTheStoredPasswordWhenTheMaskComesBack() throws Exception {
        JsonArray tasks = get("allTaskConfig").getAsJsonArray("data");
        // Index 1 is taken to be md-tcp. Its password comes back masked as six asterisks, and
        // sending the mask back unchanged must keep the stored "mdgw".
        JsonObject md = tasks.get(1).getAsJsonObject();
        assertEquals("******", md.get("password").getAsString());
        md.addProperty("fileStoreDir", "./data/md-updated");
        assertTrue(call("updateTask", md.toString()).get("success").getAsBoolean());

        String saved = taskFile("Tcp-Tasks.json");
        assertTrue(saved.contains("./data/md-updated"));
        assertTrue(saved.contains("\"password\": \"mdgw\""));
        assertFalse(saved.contains("******"));
        // The new directory must also be visible through taskConfig, not only in the saved file.
        assertEquals("./data/md-updated",
                get("taskConfig?taskName=md-tcp").getAsJsonObject("data").get("fileStoreDir").getAsString());
    }

    @Test
    public void d_schedulerJobsStartAndStopTheTask() throws Exception {
        // Saves start 09:15 and stop 15:05. The checks on TasksActive.json expect the spaced JSON
        // form the program writes.
        assertTrue(get("saveSchedulerJobCfg?type=marketData&taskName=md-tcp&startHour=09&startMinute=15"
                + "&stopHour=15&stopMinute=05").get("success").getAsBoolean());
        assertTrue(taskFile("TasksActive.json").contains("\"startMinute\": \"15\""));
        assertTrue(get("enableSchedulerJob?type=marketData&taskName=md-tcp").get("success").getAsBoolean());
        assertTrue(taskFile("TasksActive.json").contains("\"timingEnable\": true"));
        // With timing now enabled, saving different times for the same task is refused.
        assertFalse(get("saveSchedulerJobCfg?type=marketData&taskName=md-tcp&startHour=10&startMinute=00"
                + "&stopHour=15&stopMinute=05").get("success").getAsBoolean());
        // Takes a JSON array of task names and answers, per task, a trigger state; NORMAL here
        // once the job is enabled.
        assertEquals("NORMAL", call("schedulerJobsState", "[\"md-tcp\"]").getAsJsonObject("data")
                .get("md-tcp").getAsString());

        Scheduler scheduler = SchedulerRepository.getInstance().lookup("MdgwScheduler");
        // Fires the start job at once. The assertion right after still expects STOPPED, left by
        // a_'s stopTask, so the job's effect is awaited by polling.
        scheduler.triggerJob(JobKey.jobKey("md-tcp.start", "mdgw"));
        assertEquals(TaskState.STOPPED, QuotaStatsRegistry.getInstance().getTaskState("md-tcp"));
        waitForState(TaskState.CREATED);
        scheduler.triggerJob(JobKey.jobKey("md-tcp.stop", "mdgw"));
        waitForState(TaskState.STOPPED);

        // After disabling, the state reported for md-tcp becomes NONE.
        assertTrue(get("disableSchedulerJob?type=marketData&taskName=md-tcp").get("success").getAsBoolean());
        assertEquals("NONE", call("schedulerJobsState", "[\"md-tcp\"]").getAsJsonObject("data")
                .get("md-tcp").getAsString());
    }

    /** md-tcp was stopped before, so its start registers it afresh as CREATED. */
    private static void waitForState(TaskState state) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart (about 5 seconds), then asserts, so a timeout fails
        // showing the expected and actual states.
        for (int i = 0; i < 100 && QuotaStatsRegistry.getInstance().getTaskState("md-tcp") != state; i++) {
            Thread.sleep(50);
        }
        assertEquals(state, QuotaStatsRegistry.getInstance().getTaskState("md-tcp"));
    }

    @Test
    public void e_switchTransportRefusedWhileATaskRunsThenLoadsTheOtherFile() throws Exception {
        assertTrue(get("startTask?taskName=file-tcp").get("success").getAsBoolean());
        // The switch is refused while file-tcp runs, and succeeds once it is stopped.
        assertFalse(get("switchTransport?transportType=3").get("success").getAsBoolean());
        assertTrue(get("stopTask?taskName=file-tcp").get("success").getAsBoolean());
        assertTrue(get("switchTransport?transportType=3").get("success").getAsBoolean());
        // After the switch to type 3, the task list comes from the satellite file, with file-sate
        // and md-sate first, and TasksActive.json records the new transport type.
        JsonArray tasks = get("allTaskConfig").getAsJsonArray("data");
        assertEquals("file-sate", tasks.get(0).getAsJsonObject().get("taskName").getAsString());
        assertEquals("md-sate", tasks.get(1).getAsJsonObject().get("taskName").getAsString());
        assertTrue(taskFile("TasksActive.json").contains("\"transportType\": 3"));
    }
}
