/*
 * Checks the application version against the versions announced in the first notice packet on the
 * channel. The notice text is split on '|' into key-value pairs, and the values under v1 and v2
 * are taken as the lowest allowed version and the recommended version. Running below the lowest
 * sets the link action to switch to a new link, warns and closes the channel. Running below the
 * recommended version only shows a popup warning.
 */
package com.galnevel.net.link.ctrl.handler.udp;

import com.galnevel.config.AppConfig;
import com.galnevel.transport.link.AttrKey;
import com.galnevel.transport.link.ChannelAttrs;
import com.galnevel.transport.protocol.MessageType;
import com.galnevel.udp.link.LinkAction;
import com.galnevel.udp.link.LinkCtrl;
import com.galnevel.transport.protocol.message.NoticeMessage;
import com.galnevel.transport.protocol.message.Packet;
import com.galnevel.compress.CommonUtils;
import com.galnevel.compress.ValueFormatter;
import com.galnevel.vertx.push.TaskMsgBoardNotifier;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VersionNoticeHandler extends ChannelInboundHandlerAdapter {

    private static final Logger logger = LogManager.getLogger(VersionNoticeHandler.class);

    /**
     * Passed to the parser as a regular expression, so the pipe is escaped.
     */
    private static final String separatorRegex = "\\|";

    private static final String lowestVersionKey = "v1";

    private static final String upgradeVersionKey = "v2";

    /**
     * Only the first notice is checked; it and any later notices are dropped here without being
     * forwarded.
     */
    private volatile boolean noticeReceived = false;

    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        Packet packet = (Packet) msg;
        String mType = packet.getHeader().getMsgType();

        if (MessageType.NOTICE.getCode().equals(mType)) {

            if (!noticeReceived) {
                NoticeMessage noticeMsg = (NoticeMessage) packet.getBody();
                logger.debug("receive notice-msg text={}. {}", noticeMsg.getNoticeText(), ctx.channel().remoteAddress());
                Map<String, String> versions = ValueFormatter.parseKeyValues(noticeMsg.getNoticeText(), separatorRegex);
                String lowestVersion = versions.get(lowestVersionKey);
                String upgradeVersion = versions.get(upgradeVersionKey);

                checkVersions(ctx, noticeMsg.getNoticeText(), lowestVersion, upgradeVersion);
                // Set even when checkVersions has closed the channel, so no second check runs.
                noticeReceived = true;
            }

        } else {
            ctx.fireChannelRead(msg);
        }
    }

    public void checkVersions(ChannelHandlerContext ctx, String noticeMsgText, String lowestVersion, String upgradeVersion) {
        LinkCtrl linkCtrl = ChannelAttrs.get(ctx.channel(), AttrKey.linkCtrlKey());

        // lowestVersion
        if (CommonUtils.isBlank(lowestVersion)) {
            logger.warn("not found lowestVersion. text {}", noticeMsgText);
        } else {
            // A negative result is read as the current version being lower, as the log line
            // states; equal or higher versions pass.
            int r = ValueFormatter.compareVersions(AppConfig.getMdgwVersion(), lowestVersion);
            if (r < 0) {
                logger.error("current version{} < lowestVersion {}. force upgrade mdgw.", AppConfig.getMdgwVersion(), lowestVersion);
                linkCtrl.setAction(LinkAction.SWITCH_NEW_LINK);
                // 前端通知
                TaskMsgBoardNotifier.INSTANCE.warn("低于最低版本: " + lowestVersion + "，建议升级应用。", linkCtrl.getTaskId());
                ctx.close();
                // Returning skips the upgrade check, since the channel is already closing.
                return;
            }
        }

        // upgradeVersion
        if (CommonUtils.isBlank(upgradeVersion)) {
            logger.warn("not found upgradeVersion. text {}", noticeMsgText);
        } else {
            int r = ValueFormatter.compareVersions(AppConfig.getMdgwVersion(), upgradeVersion);
            if (r < 0) {
                logger.warn("current version{} < upgradeVersion {}. recommend upgrade.", AppConfig.getMdgwVersion(), upgradeVersion);
                // Below the upgrade version the link is kept, and only the popup is shown.
                TaskMsgBoardNotifier.INSTANCE.warnPopup("建议升级应用至最新版本。", linkCtrl.getTaskId());
            }
        }
    }
}
