/*
 * Holds one loaded certificate as a mutable bean: the signing algorithm, the device type it came
 * from, a display identifier, the public and private keys and the encoded certificate bytes.
 * Device loaders such as DiskPfxDevice build it through the constructor, and CertificationManager
 * reads the keys and bytes from it to sign, encrypt, decrypt and hand out the certificate. No
 * field is checked for null. The byte array is stored and returned by reference, so a caller that
 * changes the returned array changes the content held here.
 */
package com.galnevel.cert;

import com.galnevel.cert.device.DeviceType;

import java.security.PrivateKey;
import java.security.PublicKey;

public class Certification {

    private SignAlgorithm signAlgorithm;

    private DeviceType deviceType;

    private String certIdentifier;

    private PublicKey publicKey;

    private PrivateKey privateKey;

    private byte[] certContent;

    public Certification(
            SignAlgorithm signAlgorithm, DeviceType deviceType, String certIdentifier,
            PublicKey publicKey, PrivateKey privateKey, byte[] certContent
    ) {
        this.signAlgorithm = signAlgorithm;
        this.deviceType = deviceType;
        this.certIdentifier = certIdentifier;
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        this.certContent = certContent;
    }

    public SignAlgorithm getSignAlgorithm() {
        return signAlgorithm;
    }

    public void setSignAlgorithm(SignAlgorithm signAlgorithm) {
        this.signAlgorithm = signAlgorithm;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public byte[] getCertContent() {
        return certContent;
    }

    public void setCertContent(byte[] certContent) {
        this.certContent = certContent;
    }

    public String getCertIdentifier() {
        return certIdentifier;
    }

    public void setCertIdentifier(String certIdentifier) {
        this.certIdentifier = certIdentifier;
    }
}
