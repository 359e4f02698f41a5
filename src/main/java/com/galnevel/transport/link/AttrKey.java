/*
 * Holds one Netty AttributeKey per value that the link controllers and handlers hang on a channel,
 * and hands each out through a static accessor. Keys are created by name in Netty's process-wide
 * constant pool, so a valueOf call with the same name anywhere else returns the same key, and a
 * value set through one accessor is seen by any code that uses that name.
 */
package com.galnevel.transport.link;

import com.galnevel.config.task.ConfigTask;
import com.galnevel.md.processor.AbstractMdProcessor;
import com.galnevel.udp.link.ChannelCtx;
import com.galnevel.udp.link.LinkCtrl;

import io.netty.channel.ChannelPromise;
import io.netty.util.AttributeKey;

/**
 * The channel attributes shared by the upstream and downstream handlers. Each logical attribute
 * is one key, whichever name a handler reads or writes it under.
 */
public final class AttrKey {

    /**
     * The mdgw. prefix keeps these names apart from other keys in the shared pool. The type
     * parameter is not part of a key's identity, so two keys with one name but different types
     * would share the same slot.
     */
    private static final AttributeKey<ConfigTask> TASK = AttributeKey.valueOf("mdgw.task");
    private static final AttributeKey<LinkCtrl> LINK_CTRL = AttributeKey.valueOf("mdgw.linkCtrl");
    private static final AttributeKey<AbstractMdProcessor> PROCESSOR = AttributeKey.valueOf("mdgw.processor");
    private static final AttributeKey<ChannelCtx> CHANNEL_CTX = AttributeKey.valueOf("mdgw.channelCtx");
    /**
     * Promise completed by the certificate link's sign-in; UdpLinkCtrl waits on it before joining
     * the data link and fails it when that link closes early.
     */
    private static final AttributeKey<ChannelPromise> SIGN_PROMISE = AttributeKey.valueOf("mdgw.signPromise");
    private static final AttributeKey<byte[]> CERT_DATA = AttributeKey.valueOf("mdgw.certData");
    /**
     * Heartbeat interval in seconds. TCP_HEARTBEAT_EVENT unboxes it, so it must be set before that
     * event fires.
     */
    private static final AttributeKey<Short> HEARTBEAT_INTERVAL = AttributeKey.valueOf("mdgw.heartbeatInterval");
    private static final AttributeKey<String> HOST = AttributeKey.valueOf("mdgw.host");
    private static final AttributeKey<Integer> PORT = AttributeKey.valueOf("mdgw.port");
    private static final AttributeKey<String> VSS_COMP_ID = AttributeKey.valueOf("mdgw.vssCompId");

    private AttrKey() {
    }

    public static AttributeKey<ConfigTask> configTaskKey() {
        return TASK;
    }

    public static AttributeKey<LinkCtrl> linkCtrlKey() {
        return LINK_CTRL;
    }

    public static AttributeKey<AbstractMdProcessor> processor() {
        return PROCESSOR;
    }

    public static AttributeKey<ChannelCtx> channelCtxKey() {
        return CHANNEL_CTX;
    }

    public static AttributeKey<ChannelPromise> signResultKey() {
        return SIGN_PROMISE;
    }

    public static AttributeKey<byte[]> certDataKey() {
        return CERT_DATA;
    }

    public static AttributeKey<Short> heartbeatIntervalKey() {
        return HEARTBEAT_INTERVAL;
    }

    public static AttributeKey<String> getHostKey() {
        return HOST;
    }

    public static AttributeKey<Integer> getPortKey() {
        return PORT;
    }

    public static AttributeKey<String> compIdKey() {
        return VSS_COMP_ID;
    }
}
