/*
 * Process-wide singleton that owns one Vert.x instance and starts the HTTP server synchronously.
 * start() deploys an HttpServerVerticle with a fresh future and blocks up to 60 seconds for its
 * bind result, returning false on timeout, interrupt or failure. stop() only asks Vert.x to close
 * and returns true at once, without waiting for shutdown to finish.
 */
package com.galnevel.vertx;

import com.galnevel.config.AppConfig;

import io.vertx.core.Vertx;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VertxServerLauncher {
    private static final Logger LOGGER = LogManager.getLogger(VertxServerLauncher.class);
    /**
     * Read once when the class loads, so later changes to the config value don't affect it.
     */
    private static final int port = AppConfig.getHttpServerPort();
    private static final int TIMEOUT_SECONDS = 60;
    private static final VertxServerLauncher INSTANCE = new VertxServerLauncher();
    private final Vertx vertx;

    public static VertxServerLauncher getInstance() {
        return INSTANCE;
    }

    private VertxServerLauncher() {
        this.vertx = Vertx.vertx();
    }

    public boolean start() {
        LOGGER.info("starting http server, port {}", port);

        CompletableFuture<Boolean> future = new CompletableFuture<>();
        vertx.deployVerticle(new HttpServerVerticle(port, future));
        try {
            // Blocks the calling thread until the verticle's listen callback completes the future.
            return future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            LOGGER.error("vertx server bind {} fail.", port, e);
            return false;
        }
    }

    public boolean stop() {
        this.vertx.close();
        return true;
    }
}
