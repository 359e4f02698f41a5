package com.galnevel.udp.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.galnevel.link.handler.SlidingWindow;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

/**
 * Runs UdpLinksInNamespace in a child JVM inside a network namespace of its own, where the
 * multicast of the UDP links stays.
 */
public class UdpLinkTest {

    @Test
    public void udpLinksRunInANetworkNamespace() throws Exception {
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        String java = System.getProperty("java.home") + "/bin/java";
        // The child works in udp/, so its cfg/ and data/ copies never touch those of TcpLinkTest
        // in the parent directory.
        File dir = new File("udp");
        dir.mkdirs();
        Process child = new ProcessBuilder("unshare", "-n", "sh", "-c",
                "ip link set lo up && ip link set lo multicast on && ip route add 224.0.0.0/4 dev lo"
                        + " && exec \"$0\" -Dbasedir=\"$1\" -cp \"$2\" org.junit.runner.JUnitCore " + UdpLinksInNamespace.class.getName(),
                java, System.getProperty("basedir"), classpath)
                .directory(dir).inheritIO().start();
        if (!child.waitFor(5, TimeUnit.MINUTES)) {
            child.destroyForcibly();
        }
        // JUnitCore exits 0 only when every test of the class passed.
        assertEquals(0, child.exitValue());
    }

    /** A frame that comes twice ahead of the expected one is kept once, and the window empties. */
    @Test
    public void theBackFlowWindowKeepsTheFirstCopyOfARepeatedFrame() {
        EmbeddedChannel channel = new EmbeddedChannel(new ChannelInboundHandlerAdapter());
        ChannelHandlerContext ctx = channel.pipeline().firstContext();
        SlidingWindow window = new SlidingWindow(8);
        ByteBuf first = Unpooled.buffer(1);
        ByteBuf copy = Unpooled.buffer(1);
        assertTrue(window.cacheMessage(ctx, first, "t", 10, 12));
        assertTrue(window.cacheMessage(ctx, copy, "t", 10, 12));
        // the caller releases its own copy of every cached frame
        first.release();
        copy.release();
        assertEquals(0, copy.refCnt());
        assertEquals(1, window.flushFrom(ctx, "t", 12));
        assertSame(first, channel.readInbound());
        // emptied, the window anchors anew at the next gap
        assertTrue(window.cacheMessage(ctx, Unpooled.buffer(1), "t", 20, 22));
    }
}
