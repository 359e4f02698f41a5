/*
 * Boots the gateway in a fixed order: settings and templates, then the certificate, scheduler,
 * task settings and admin web server, logging rather than stopping when the certificate, the tasks
 * or the web server fail. One scheduled thread then pushes quota stats every second and the
 * certificate device type every 30 seconds. Optionally a named task is started without the web UI
 * and a fingerprint is written. A shutdown hook stops tasks, then the scheduler, then the web
 * server.
 */
package com.galnevel;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.galnevel.cert.CertificationManager;
import com.galnevel.compress.CommonUtils;
import com.galnevel.compress.Fingerprint;
import com.galnevel.compress.NamedThreadFactory;
import com.galnevel.compress.TransportEnv;
import com.galnevel.config.AppConfig;
import com.galnevel.config.task.TaskConfigManager;
import com.galnevel.scheduler.job.SchedulerService;
import com.galnevel.stats.QuotaStatsRegistry;
import com.galnevel.template.TemplateManager;
import com.galnevel.vertx.VertxServerLauncher;
import com.galnevel.vertx.push.CertificationPusher;
import com.galnevel.vertx.push.TaskQuotaPusher;

/**
 * Starts the gateway from the install root: settings, certificate, scheduler, tasks, the admin
 * web server and its periodic pushes.
 */
public final class MdgwApplication {

    private static final Logger LOG = LogManager.getLogger(MdgwApplication.class);

    private static final String PUBLIC_KEY_FILE = "./cfg/InfoCollection.pub";

    private static final int QUOTA_PUSH_SECONDS = 1;

    private static final int CERTIFICATION_PUSH_SECONDS = 30;

    private MdgwApplication() {
    }

    public static void main(String[] args) throws Exception {
        // Settings load first because later steps read from AppConfig, for example the charset
        // used to encode the fingerprint below.
        AppConfig.load();
        TemplateManager.getInstance().loadTemplates();
        try {
            // A certificate failure is caught and only logged so the rest of the gateway still
            // starts; as the message says, links cannot sign in then.
            CertificationManager.instance.init();
        } catch (Exception e) {
            LOG.error("certification init fail, links can not sign in.", e);
        }
        SchedulerService.start();
        // A false result is logged and startup goes on.
        if (!TaskConfigManager.load()) {
            LOG.error("task settings not loaded.");
        }
        if (!VertxServerLauncher.getInstance().start()) {
            LOG.error("admin web server not started.");
        }

        // Both pushes share this single thread, so a slow certificate refresh delays the next
        // quota push instead of running beside it.
        ScheduledExecutorService pushes = Executors.newSingleThreadScheduledExecutor(
                new NamedThreadFactory("MdgwPush", true));
        pushes.scheduleAtFixedRate(
                () -> TaskQuotaPusher.INSTANCE.publishQuotas(QuotaStatsRegistry.getInstance().getAllStats()),
                QUOTA_PUSH_SECONDS, QUOTA_PUSH_SECONDS, TimeUnit.SECONDS);
        // refreshDeviceType runs on the push thread every 30 seconds and its result is published
        // as is.
        pushes.scheduleAtFixedRate(
                () -> CertificationPusher.INSTANCE.publishCertification(CertificationManager.instance.refreshDeviceType()),
                CERTIFICATION_PUSH_SECONDS, CERTIFICATION_PUSH_SECONDS, TimeUnit.SECONDS);

        // A non-blank name from TransportEnv starts that task at once; an unknown name yields a
        // failed Result whose message is logged.
        String noWebTask = TransportEnv.getNoWebTask();
        if (!CommonUtils.isBlank(noWebTask)) {
            LOG.info("start task {}: {}", noWebTask, TaskManager.getInstance().startTask(noWebTask).getData());
        }

        // The fingerprint is built and encrypted only when the public key file is present;
        // otherwise nothing is written.
        if (new File(PUBLIC_KEY_FILE).exists()) {
            Fingerprint.encryptToFile(Fingerprint.buildFingerprint().getBytes(AppConfig.getDefaultCharset()),
                    Fingerprint.loadPublicKey());
        } else {
            LOG.info("{} is absent, no fingerprint written.", PUBLIC_KEY_FILE);
        }

        // Tasks are stopped first, so their links, processors and downstream servers close before
        // the scheduler and web server go away.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            TaskManager.getInstance().stopAll();
            SchedulerService.shutdown();
            VertxServerLauncher.getInstance().stop();
        }, "MdgwShutdown"));
        LOG.info("mdgw started.");
    }
}
