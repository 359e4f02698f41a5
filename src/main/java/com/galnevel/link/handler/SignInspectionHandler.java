/*
 * Runs the signature step of the handshake. buildSignRequest signs the certificate bytes that
 * CertHandler stored under certDataKey with the task's key and attaches the task's own
 * certificate, so that step must come first. On a SIGN_INSPECTION_RESP packet it either stores the
 * cipher type and mask in the channel's ChannelCtx, which DataValidatorHandler uses to unmask
 * market frames, or reports the failure; other packets are forwarded. What follows depends on
 * transport type: first-transport tasks go on to login or switch links, second-transport tasks
 * complete the signResult.
 */
package com.galnevel.link.handler;

import com.galnevel.TaskState;
import com.galnevel.TaskTypes;
import com.galnevel.cert.CertificationManager;
import com.galnevel.cert.SignAlgorithm;
import com.galnevel.cert.crypto.CipherProvider;
import com.galnevel.cert.crypto.CipherRegistry;
import com.galnevel.compress.CommonUtils;
import com.galnevel.config.task.ConfigTask;
import com.galnevel.transport.link.AttrKey;
import com.galnevel.transport.link.ChannelAttrs;
import com.galnevel.transport.protocol.MessageType;
import com.galnevel.transport.link.SignResult;
import com.galnevel.transport.link.UdpEvent;
import com.galnevel.udp.link.ChannelCtx;
import com.galnevel.udp.link.LinkAction;
import com.galnevel.transport.protocol.message.Packet;
import com.galnevel.transport.protocol.message.SignInspectionRequest;
import com.galnevel.transport.protocol.message.SignInspectionResponse;
import com.galnevel.stats.QuotaStatsRegistry;
import com.galnevel.vertx.push.TaskMsgBoardNotifier;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SignInspectionHandler extends ChannelInboundHandlerAdapter implements SendableHandler {

    private static final Logger logger = LogManager.getLogger(SignInspectionHandler.class);

    /**
     * Written as the request's mode byte.
     */
    private static final byte defaultFlag = (byte) 0;

    @Override
    public void sendOnActive(ChannelHandlerContext ctx) throws Exception {
        ctx.writeAndFlush(buildSignRequest(ctx));
        logger.info("signIspc sent");
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        Packet packet = (Packet) msg;
        String msgType = packet.getHeader().getMsgType();
        short version = packet.getHeader().getVersion();
        if(MessageType.SIGN_INSPECTION_RESP.getCode().equals(msgType)) {
            SignInspectionResponse resp = (SignInspectionResponse) packet.getBody();
            ConfigTask task = ChannelAttrs.get(ctx.channel(), AttrKey.configTaskKey());
            String taskId = task.getDescription();
            if(SignResult.SIGN_SUCCESS.getCode() == resp.getResponseCode()) {
                // 签名认证成功
                ChannelCtx channelCtx = ChannelAttrs.get(ctx.channel(), AttrKey.channelCtxKey());
                // Without a ChannelCtx no mask is stored, but the rest of the success path still
                // runs.
                if(null != channelCtx) {
                    channelCtx.setCipherType(resp.getResultFlag());
                    // With flag bit 4 in the header version the mask arrives encrypted and is
                    // decrypted for the task through the cipher named by resultFlag; otherwise the
                    // response data is used as the mask directly.
                    if(CommonUtils.hasFlagBit4((byte) version)) {
                        // 解密掩码
                        CipherProvider cipherProvider = CipherRegistry.find(resp.getResultFlag());
                        byte[] mask = CertificationManager.instance.decrypt(taskId, resp.getData(), cipherProvider);
                        channelCtx.setMask(mask);
                    }else {
                        // 不解密掩码
                        channelCtx.setMask(resp.getData());
                    }
                }
                // 触发回调
                onAuthenticated(ctx, task);
                QuotaStatsRegistry.getInstance().setTaskState(taskId, TaskState.AUTHENTICATED);
                TaskMsgBoardNotifier.INSTANCE.info("authenticate success", taskId);
            }else {
                logger.error("task {} sign fail.{}, {}", taskId, resp.getResponseCode(), resp.getResponseText());
                // 签名认证失败
                TaskMsgBoardNotifier.INSTANCE.warn("authenticate fail", taskId);
                // First-transport tasks request a switch to a new link and close the channel;
                // second-transport tasks only fail the signResult and leave the channel open.
                if(TaskTypes.isFirstTransport(task)) {
                    ChannelAttrs.get(ctx.channel(), AttrKey.linkCtrlKey()).rejectLinkOrder(LinkAction.SWITCH_NEW_LINK);
                    ctx.close();
                }else if(TaskTypes.isSecondTransport(task)) {
                    ChannelAttrs.get(ctx.channel(), AttrKey.signResultKey()).setFailure(new Exception("sign fail."));
                }else {
                    logger.error("task {} unknown service name.", taskId);
                }
            }
        }else {
            ctx.fireChannelRead(msg);
        }
    }

    /**
     * Called after the mask is stored, so a first-transport task's TCP_LOGIN_EVENT is raised with
     * the unmasking data in place; a second-transport task completes its signResult and closes the
     * channel.
     */
    private void onAuthenticated(ChannelHandlerContext ctx, ConfigTask task) {
        if(TaskTypes.isFirstTransport(task)){
            ctx.fireUserEventTriggered(UdpEvent.TCP_LOGIN_EVENT);
        }else if(TaskTypes.isSecondTransport(task)){
            ChannelAttrs.get(ctx.channel(), AttrKey.signResultKey()).setSuccess();
            ctx.channel().close();
        }else {
            logger.error("task {} unknown service name.", task.getDescription());
        }
    }

    /**
     * 构造签名请求报文
     */
    public Packet buildSignRequest(ChannelHandlerContext ctx) throws Exception {
        ConfigTask task = ChannelAttrs.get(ctx.channel(), AttrKey.configTaskKey());
        String taskKey = task.getDescription();
        SignInspectionRequest signMessage = new SignInspectionRequest();
        signMessage.setType(SignAlgorithm.SHA256_RSA.getType());
        signMessage.setMode(defaultFlag);
        byte[] certData = ChannelAttrs.get(ctx.channel(), AttrKey.certDataKey());
        // Signs the certificate bytes received from the peer; if none were stored, null is passed
        // to sign.
        byte[] signature = CertificationManager.instance.sign(taskKey, certData);
        // Both lengths are written as short fields, so each holds values only up to 32767.
        signMessage.setSignatureLength((short) signature.length);
        signMessage.setSignature(signature);
        byte[] cert = CertificationManager.instance.getCertContent(taskKey);
        signMessage.setCertLength((short) cert.length);
        signMessage.setCert(cert);
        return Packet.create(signMessage);
    }

    public static String getHandlerName() {
        return SignInspectionHandler.class.getSimpleName();
    }

}
