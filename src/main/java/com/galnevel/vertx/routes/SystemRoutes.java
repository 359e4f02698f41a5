/*
 * HTTP endpoints under /mdgw/ for system information and for switching the transport type. Only
 * the transport switch needs the identity cookie; app info, the WebSocket connection list and the
 * local IPv4 addresses are served to any caller. The transport switch and app info handlers catch
 * exceptions and answer with a 500 JSON body, while the connection list and IP handlers send their
 * result directly with status 200.
 */
package com.galnevel.vertx.routes;

import com.galnevel.TaskManager;
import com.galnevel.compress.CommonUtils;
import com.galnevel.stats.MdgwAppQuota;
import com.galnevel.vertx.HttpResponse;
import com.galnevel.vertx.Result;
import com.galnevel.vertx.WebSocketConnector;
import com.galnevel.vertx.WebSocketRegistry;

import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemRoutes extends BaseRouteHandler {
    private static final Logger LOGGER = LogManager.getLogger(SystemRoutes.class);
    /**
     * Collected once when the class loads and reused for every request, so addresses that appear
     * later are not listed.
     */
    private static final List<String> localIps = CommonUtils.listIPv4Addresses();
    // singleton
    public static final SystemRoutes INSTANCE = new SystemRoutes();

    private SystemRoutes() {
    }

    @Override
    public void registerRoutes(Router router) {
        router.get("/mdgw/switchTransport").handler(context -> {
            try {
                if (!isLoggedIn(context)) {
                    redirectToLogin(context);
                    return;
                }

                // Any exception from parsing or switching, including a bad number, reaches the
                // catch below and becomes a 500.
                sendResult(context, switchTransport(context));
            } catch (Exception e) {
                LOGGER.error("", e);
                sendInternalError(context);
            }
        });

        router.get("/mdgw/appInfo").handler(context -> {
            try {
                sendResponse(context, fetchAppInfo());
            } catch (Exception e) {
                LOGGER.error("", e);
                sendInternalError(context);
            }
        });

        // fetch all websocket connection.
        router.get("/mdgw/websocketInfos").handler(context -> {
            HttpResponse<Collection<WebSocketConnector>> response = new HttpResponse<>();
            Map<String, WebSocketConnector> map = WebSocketRegistry.getInstance().getConnections();
            // values() of the registry's live read-only view, serialized as it stands when toJson
            // runs, so the list holds each connector's address and creation time.
            response.setStatus(HTTP_OK).setSuccess(true).setData(map.values());
            sendResponse(context, response);
        });

        router.get("/mdgw/getLocalIps").handler(context -> {
            HttpResponse<List<String> > response = new HttpResponse<>();
            // When the list is empty the response is still status 200, but with success false and
            // null data.
            if (!CommonUtils.isEmptyList(localIps)) {
                response.setStatus(HTTP_OK).setSuccess(true).setData(localIps);
                sendResponse(context, response);
            } else {
                response.setStatus(HTTP_OK).setSuccess(false).setData(null);
                sendResponse(context, response);
            }
        });
    }

    private Result<String> switchTransport(RoutingContext context) {
        LOGGER.debug("receive request. switch transnport");
        String transportType = context.request().getParam("transportType");
        if (CommonUtils.isBlank(transportType)) {
            LOGGER.warn("transportType is empty");
            return new Result<>("transport is empty", false);
        }

        // A non-numeric value such as "abc" throws NumberFormatException; "1" becomes 1 and is
        // handed to TaskManager, whose Result becomes the response body.
        int transport = Integer.parseInt(transportType);
        return TaskManager.getInstance().switchTransportType(transport);
    }

    private HttpResponse<?> fetchAppInfo() {
        LOGGER.debug("receive request. fetch appInfo");
        HttpResponse<MdgwAppQuota> response = new HttpResponse<>();
        // Data is the MdgwAppQuota singleton itself, so the body shows its values at the moment of
        // serialization.
        response.setStatus(HTTP_OK).setSuccess(true).setData(MdgwAppQuota.getInstance());
        return response;
    }
}
