package com.galnevel.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.galnevel.cert.crypto.CipherAlgorithm;
import com.galnevel.cert.crypto.CipherRegistry;
import com.galnevel.cert.device.DeviceType;
import com.galnevel.config.AppConfig;
import com.galnevel.exception.CertificationException;

/**
 * The certificate devices as the program's CertificationManager chains them. Its system device
 * reads the PEM settings once, when it is made, so the PEM test runs first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CertificationTest {

    private static final String PIN = "changeit";

    private static File pkcs12(String name, String dname) throws Exception {
        File file = new File(name).getAbsoluteFile();
        file.delete();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
                "-alias", "mdgw", "-dname", dname, "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", PIN, "-keypass", PIN).inheritIO().start();
        assertEquals(0, p.waitFor());
        return file;
    }

    private static void loadConfig(String lines) throws Exception {
        new File("cfg").mkdirs();
        Files.write(new File("cfg/mdgw.properties").toPath(), lines.getBytes(StandardCharsets.UTF_8));
        AppConfig.load();
    }

    @Test
    public void b_pkcs12SignsAndDecryptsAndAWrongIssuerEndsInInitError() throws Exception {
        // without the PEM pair the chain falls through to the PKCS12 file
        new File("mdgw.crt").delete();
        new File("mdgw.key").delete();
        File other = pkcs12("other.p12", "CN=mdgw, O=Some Other Org");
        loadConfig("cert.path.pfxCertFile=" + other.getPath() + "\npfx.pin=" + PIN + "\n");
        DeviceChain chain = new DeviceChain();
        chain.registerDefaultDevices();
        try {
            chain.getCertification();
            fail("a certificate of another issuer was taken");
        } catch (CertificationException expected) {
        }

        File good = pkcs12("good.p12", "CN=mdgw, O=Example Issuer Org");
        loadConfig("cert.path.pfxCertFile=" + good.getPath() + "\npfx.pin=" + PIN + "\n");
        CertificationManager.instance.init();
        assertEquals(DeviceType.DISK, CertificationManager.instance.refreshDeviceType());

        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(good), PIN.toCharArray());
        X509Certificate cert = (X509Certificate) store.getCertificate("mdgw");
        assertArrayEquals(cert.getEncoded(), CertificationManager.instance.getCertContent("t"));

        byte[] data = "server random".getBytes(StandardCharsets.UTF_8);
        Signature verify = Signature.getInstance("SHA256withRSA");
        verify.initVerify(cert.getPublicKey());
        verify.update(data);
        assertTrue(verify.verify(CertificationManager.instance.sign("t", data)));

        byte[] mask = {1, 2, 3, 4, 5, 6, 7, 8};
        byte[] sealed = CipherRegistry.find(CipherAlgorithm.RSA.getBoxedType()).encrypt(mask, cert.getPublicKey());
        assertArrayEquals(mask, CertificationManager.instance.decrypt("t", sealed,
                CipherRegistry.find(CipherAlgorithm.RSA.getBoxedType())));
    }

    @Test
    public void a_pemPairNamedInTheSettingsLoadsThroughTheSystemDevice() throws Exception {
        File p12 = pkcs12("pem.p12", "CN=mdgw, O=Example Issuer Org");
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(p12), PIN.toCharArray());
        Base64.Encoder pem = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII));
        File certFile = new File("mdgw.crt").getAbsoluteFile();
        File keyFile = new File("mdgw.key").getAbsoluteFile();
        Files.write(certFile.toPath(), ("-----BEGIN CERTIFICATE-----\n"
                + pem.encodeToString(store.getCertificate("mdgw").getEncoded())
                + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII));
        Files.write(keyFile.toPath(), ("-----BEGIN PRIVATE KEY-----\n"
                + pem.encodeToString(store.getKey("mdgw", PIN.toCharArray()).getEncoded())
                + "\n-----END PRIVATE KEY-----\n").getBytes(StandardCharsets.US_ASCII));
        loadConfig("cert.path.certFile=" + certFile.getPath() + "\ncert.path.privFile=" + keyFile.getPath() + "\n");

        CertificationManager.instance.init();
        assertEquals(DeviceType.SYSTEM, CertificationManager.instance.refreshDeviceType());
        assertArrayEquals(store.getCertificate("mdgw").getEncoded(), CertificationManager.instance.getCertContent("t"));
    }
}
