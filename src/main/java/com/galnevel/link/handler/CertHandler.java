/*
 * Handles the certificate step of the handshake: sendOnActive writes a certificate packet, and
 * channelRead intercepts incoming CERT packets, stores their certificate bytes on the channel
 * under certDataKey and raises SIGN_INSPECTION_EVENT so the signature step can use them. All other
 * messages are passed on unchanged. The handler has no per-channel fields, so one instance can
 * serve many pipelines.
 */
package com.galnevel.link.handler;

import com.galnevel.transport.link.AttrKey;
import com.galnevel.transport.link.ChannelAttrs;
import com.galnevel.transport.protocol.MessageType;
import com.galnevel.transport.link.UdpEvent;
import com.galnevel.transport.protocol.message.CertMessage;
import com.galnevel.transport.protocol.message.Packet;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ChannelHandler.Sharable
public class CertHandler extends ChannelInboundHandlerAdapter implements SendableHandler {

    private static final Logger logger = LogManager.getLogger(CertHandler.class);

    @Override
    public void sendOnActive(ChannelHandlerContext ctx) {
        ctx.writeAndFlush(buildCertMessage());
        logger.info("cert sent");
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        Packet packet = (Packet) msg;
        String msgType = packet.getHeader().getMsgType();
        // Both the header code and the body type must match; a CERT header with any other body
        // falls through and is forwarded.
        if(MessageType.CERT.getCode().equals(msgType) && packet.getBody() instanceof CertMessage) {
            byte[] clientCert = ((CertMessage) packet.getBody()).getCertData();
            ChannelAttrs.set(ctx.channel(), AttrKey.certDataKey(), clientCert);
            ctx.fireUserEventTriggered(UdpEvent.SIGN_INSPECTION_EVENT);
        }else {
            ctx.fireChannelRead(msg);
        }
    }

    public Packet buildCertMessage() {
        CertMessage certMsg = new CertMessage();
        certMsg.setCertData(new byte[8]);
        return Packet.create(certMsg);
    }

    public static String getHandlerName() {
        return CertHandler.class.getSimpleName();
    }

}
