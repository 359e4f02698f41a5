/*
 * Builds the Vert.x web router and HTTP server, then reports whether the port bound back to the
 * thread that deployed it. start() installs a cookie handler on every route, serves files from
 * ./static under /mdgw/, lets the four route singletons add their handlers, and binds the
 * WebSocket handler to the server before listening. The shared CompletableFuture is completed with
 * true when the bind succeeds and false when it fails, so a caller blocked on it learns whether
 * the server is up.
 */
package com.galnevel.vertx;

import com.galnevel.config.AppConfig;
import com.galnevel.vertx.routes.LoginRouter;
import com.galnevel.vertx.routes.SchedulerRoutes;
import com.galnevel.vertx.routes.SystemRoutes;
import com.galnevel.vertx.routes.TaskRouter;
import com.galnevel.vertx.routes.WebSocketHandler;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.handler.CookieHandler;
import io.vertx.ext.web.handler.StaticHandler;

import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpServerVerticle extends AbstractVerticle {
    private static final Logger LOGGER = LogManager.getLogger(HttpServerVerticle.class);
    private final int port;
    /**
     * Supplied by the deployer and completed once, from the listen callback.
     */
    private final CompletableFuture<Boolean> startFuture;

    public HttpServerVerticle(int port, CompletableFuture<Boolean> startFuture) {
        this.port = port;
        this.startFuture = startFuture;
    }

    @Override
    public void start() {
        Router router = Router.router(this.vertx);

        // Registered first on the catch-all route, so cookie parsing runs ahead of every handler
        // added after it.
        router.route().handler(CookieHandler.create());

        router.route("/mdgw/*").handler(
                StaticHandler.create("./static").setDefaultContentEncoding(AppConfig.getDefaultCharsetFormat())
        );

        // Runs after the static handler is added; a request path matched by both goes through the
        // static handler first.
        registerRoutes(router);

        HttpServerOptions options = new HttpServerOptions().setPort(port);
        HttpServer server = vertx.createHttpServer(options);
        WebSocketHandler.INSTANCE.bind(vertx, server);
        // The failure branch completes normally with false rather than exceptionally, so the
        // launcher's get returns false instead of throwing.
        server.requestHandler(router::accept).listen(result -> {
            if (result.succeeded()) {
                startFuture.complete(true);
            } else {
                LOGGER.error("vertx server bind {} fail.", port, result.cause());
                startFuture.complete(false);
            }
        });

        // Only logs exceptions thrown on Vert.x threads that no handler caught.
        vertx.exceptionHandler(event -> LOGGER.error("unknown exception", event));
    }

    private void registerRoutes(Router router) {
        LoginRouter.INSTANCE.registerRoutes(router);
        SystemRoutes.INSTANCE.registerRoutes(router);
        TaskRouter.INSTANCE.registerRoutes(router);
        SchedulerRoutes.INSTANCE.registerRoutes(router);
    }
}
