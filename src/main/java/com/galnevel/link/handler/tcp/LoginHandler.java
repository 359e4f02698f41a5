/*
 * Handles login and logout on a TCP link. When the channel becomes active it sends a login request
 * built from app config and the task's TcpEzeiAddress. A login response with a non-success code
 * sets SWITCH_NEW_LINK, warns, and closes; a forced-update code also reports the lowest version. A
 * successful response runs the advisory upgrade check, stores the heartbeat interval on the
 * channel, and fires the heartbeat event and then a file or market-data event by task type. Logout
 * messages set STOP or SWITCH_NEW_LINK by result code and close, and any other packet is
 * forwarded.
 */
package com.galnevel.link.handler.tcp;

import com.galnevel.TaskTypes;
import com.galnevel.compress.CommonUtils;
import com.galnevel.compress.ValueFormatter;
import com.galnevel.config.AppConfig;
import com.galnevel.config.MessageConstant;
import com.galnevel.config.task.ConfigTask;
import com.galnevel.config.task.entity.TcpEzeiAddress;
import com.galnevel.transport.link.AttrKey;
import com.galnevel.transport.link.ChannelAttrs;
import com.galnevel.transport.protocol.MessageType;
import com.galnevel.transport.link.SignResult;
import com.galnevel.transport.link.UdpEvent;
import com.galnevel.transport.protocol.message.LogoutRequest;
import com.galnevel.transport.protocol.message.LoginRequest;
import com.galnevel.transport.protocol.message.LoginResponse;
import com.galnevel.transport.protocol.message.Packet;
import com.galnevel.link.handler.SendableHandler;
import com.galnevel.udp.link.LinkAction;
import com.galnevel.udp.link.LinkCtrl;
import com.galnevel.vertx.push.TaskMsgBoardNotifier;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>Description: 登录</p>
 */
public class LoginHandler extends ChannelInboundHandlerAdapter implements SendableHandler {

    private static final Logger LOG = LogManager.getLogger(LoginHandler.class);


    /**
     * The account id and password of the request come from global config. The device id and token
     * come from each task's address.
     */
    private static final String loginUser = AppConfig.getMdgwCompId();
    private static final String loginPassword = MessageConstant.getEzeiName();
    /**
     * The pipe is escaped because the separator is used as a regular expression, where a bare "|"
     * would match the empty string.
     */
    private static final String FIELD_SEPARATOR_REGEX = "\\|";
    /**
     * "v1" holds the lowest version, reported on a forced update. "v2" holds the upgrade version
     * compared with the current one.
     */
    private static final String KEY_VERSION = "v1";
    private static final String KEY_UPGRADE_VERSION = "v2";
    private static final String KEY_TEXT = "text";

    private final ConfigTask task;
    private final LinkCtrl linkController;

    public LoginHandler(Channel channel) {
        // Both objects are read from channel attributes at construction, so those attributes must
        // be set before this handler is created.
        this.linkController = ChannelAttrs.get(channel, AttrKey.linkCtrlKey());
        this.task = ChannelAttrs.get(channel, AttrKey.configTaskKey());
    }

    @Override
    public void sendOnActive(ChannelHandlerContext ctx) {
        ctx.writeAndFlush(buildLoginRequest((TcpEzeiAddress) task.getAddress()));
        LOG.info("task {} login sent", this.task.getDescription());
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // The cast assumes an earlier decoder turns frames into Packet objects.
        Packet packet = (Packet) msg;
        String msgType = packet.getHeader().getMsgType();
        String taskName = this.task.getDescription();

        if (MessageType.LOGIN_RESP.getCode().equals(msgType)) {
            LoginResponse resp = (LoginResponse) packet.getBody();
            // sessionId字段存放版本信息
            Map<String, String> versionMap = ValueFormatter.parseKeyValues(resp.getSessionId(), FIELD_SEPARATOR_REGEX);
            // Keys missing from the sessionId text give null here. The text value falls back to an
            // empty string and is otherwise trimmed.
            String lowestVersion = versionMap.get(KEY_VERSION);
            String upgradeVersion = versionMap.get(KEY_UPGRADE_VERSION);
            String text = null != versionMap.get(KEY_TEXT) ? versionMap.get(KEY_TEXT).trim() : "";
            // Any response code other than LOGIN_SUCCESS counts as a failed login.
            if (SignResult.LOGIN_SUCCESS.getCode() != resp.getResponseCode()) {
                LOG.error("task {} login failed {}, {}", taskName, resp.getResponseCode(), resp.getSessionId());
                this.linkController.setAction(LinkAction.SWITCH_NEW_LINK);
                TaskMsgBoardNotifier.INSTANCE.warnConverted("login fail " + text, taskName);
                // Only the forced-update code adds the lowest-version warning. The message leaves
                // out the version when v1 is blank.
                if (SignResult.LOGIN_FORCE_UPDATING.getCode() == resp.getResponseCode()) {
                    LOG.error("force upgrade mdgw. current version {}, text {}", AppConfig.getMdgwVersion(), resp.getSessionId());
                    if (CommonUtils.isBlank(lowestVersion)) {
                        TaskMsgBoardNotifier.INSTANCE.warn("低于最低版本，建议升级应用。", this.linkController.getTaskId());
                    } else {
                        TaskMsgBoardNotifier.INSTANCE.warn("低于最低版本:" + lowestVersion + "，建议升级应用。", this.linkController.getTaskId());
                    }
                }
                // The link action is set before closing, so when TcpLinkHandler reports the
                // inactive channel to the link control, the chosen action is already in place.
                ctx.close();
                return;
            }
            // The upgrade check only warns and never stops a successful login.
            this.checkUpgradeVersion(ctx, resp.getSessionId(), upgradeVersion);
            this.onLoginSucceed(ctx, resp.getSessionTimeout());
        } else if (MessageType.LOGOUT.getCode().equals(msgType)) {
            LogoutRequest logoutReq = (LogoutRequest) packet.getBody();
            // A null reason becomes an empty string, so the log and the notice below never show
            // null.
            String logoutReason = (null != logoutReq.getLogoutReason()) ? logoutReq.getLogoutReason().trim() : "";
            // The logout message carries a result code. A normal logout
            // stops the link, and anything else switches to another link.
            if (SignResult.LOGOUT_SUCCESS.getCode() == logoutReq.getResultCode()) {
                LOG.info("task {} receive logout message {},{}", taskName, logoutReq.getResultCode(),
                        logoutReason);
                this.linkController.setAction(LinkAction.STOP);
                ctx.close();
            } else {
                LOG.error("task {} receive logout message {},{}", taskName, logoutReq.getResultCode(), logoutReason);
                this.linkController.setAction(LinkAction.SWITCH_NEW_LINK);
                ctx.close();
            }
            // The message board is notified for both logout outcomes, after the channel close has
            // been requested.
            TaskMsgBoardNotifier.INSTANCE.warnConverted("receive logout " + logoutReason, task.getDescription());
        } else {
            ctx.fireChannelRead(msg);
        }
    }

    private void onLoginSucceed(ChannelHandlerContext ctx, short heartbeatInterval) {
        // A zero or negative interval from the server is replaced by 5 before it is stored as a
        // short in the channel attribute.
        if (heartbeatInterval <= 0) {
            LOG.warn("task receive heartbt interval {} < 0. use default 5s", heartbeatInterval);
            heartbeatInterval = 5;
        }
        LOG.info("task {} login succeed.", this.task.getDescription());
        ChannelAttrs.set(ctx.channel(), AttrKey.heartbeatIntervalKey(), heartbeatInterval);
        // The heartbeat event is fired before any file or market-data event, so it always comes
        // first after a successful login.
        ctx.fireUserEventTriggered(UdpEvent.TCP_HEARTBEAT_EVENT);
        // TCP模块启动，通知启动TCP文件处理器/TCP行情处理器
        ConfigTask configTask = ChannelAttrs.get(ctx.channel(), AttrKey.configTaskKey());
        // First-service first-transport tasks get the file event, and second-service
        // first-transport tasks get the market-data event. Any other task type gets neither.
        if (TaskTypes.isFirstServiceFirstTransport(configTask)) {
            ctx.fireUserEventTriggered(UdpEvent.TCP_FILE_EVENT);
        } else if (TaskTypes.isSecondServiceFirstTransport(configTask)) {
            ctx.fireUserEventTriggered(UdpEvent.TCP_MD_EVENT);
        }
    }

    private void checkUpgradeVersion(ChannelHandlerContext ctx, String text, String upgradeVersion) {
        // A blank upgrade version is only logged. A negative compareVersions result means the
        // running version is older, which raises a popup warning.
        if (CommonUtils.isBlank(upgradeVersion)) {
            LOG.warn("not found upgradeVersion. text {}", text);
        } else if (ValueFormatter.compareVersions(AppConfig.getMdgwVersion(), upgradeVersion) < 0) {
            LOG.warn("current version{} < upgradeVersion {}. recommend upgrade.", AppConfig.getMdgwVersion(), upgradeVersion);
            TaskMsgBoardNotifier.INSTANCE.warnPopup("建议升级应用至最新版本。", this.linkController.getTaskId());
        }
    }

    private Packet buildLoginRequest(TcpEzeiAddress ezeiAddress) {
        LoginRequest loginReq = new LoginRequest();
        loginReq.setAccountId(loginUser);
        loginReq.setPassword(loginPassword);
        loginReq.setDeviceId(ezeiAddress.getUserName());
        loginReq.setToken(ezeiAddress.getPassword());
        // The version field is fixed at 5. The client IP and MAC fields carry the protocol version
        // and the app version from AppConfig.
        loginReq.setVersion((short) 5);
        loginReq.setClientIp(AppConfig.getMdgwProtocolVersion());
        loginReq.setClientMac(AppConfig.getMdgwVersion());

        return Packet.create(loginReq);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The error is logged and forwarded without closing the channel, so any closing is left to
        // later handlers.
        LOG.error(cause);
        ctx.fireExceptionCaught(cause);
    }

    public static String getHandlerName() {
        return "LoginHandler";
    }
}
