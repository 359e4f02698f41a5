package com.galnevel.udp.link;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs UdpLinksInNamespace in a child JVM inside a network namespace of its own, where the
 * multicast of the UDP links stays.
 */
public class UdpLinkTest {

    @Test
    public void udpLinksRunInANetworkNamespace() throws Exception {
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        String java = System.getProperty("java.home") + "/bin/java";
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
        assertEquals(0, child.exitValue());
    }
}
