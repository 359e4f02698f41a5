/*
 * Supplies the parent and child links each device in the chain keeps, plus two helpers for
 * loaders: an issuer check and an identifier builder. The links are volatile, so a splice
 * DeviceChain makes on one thread is seen by loads on another.
 */
package com.galnevel.cert.device;

import io.netty.buffer.ByteBufUtil;

import java.security.cert.X509Certificate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

abstract class CaDeviceBase implements CaDevice {

    private static final Logger logger = LogManager.getLogger(CaDeviceBase.class);

    private static final String ISSUER_KEYWORD = "Example Issuer Org";

    protected volatile CaDevice parent;

    protected volatile CaDevice child;

    @Override
    public CaDevice getParent() {
        return parent;
    }

    @Override
    public void setParent(CaDevice parent) {
        this.parent = parent;
    }

    @Override
    public CaDevice getChild() {
        return child;
    }

    @Override
    public void setChild(CaDevice child) {
        this.child = child;
    }

    /**
     * Accepts an issuer only if its name contains ISSUER_KEYWORD as a case-sensitive substring
     * anywhere; null or empty is logged and rejected.
     */
    protected boolean isIssuerAllowed(String issuerName) {
        if (null == issuerName || issuerName.isEmpty()) {
            logger.error("issuer {} illegal", issuerName);
            return false;
        }
        return issuerName.contains(ISSUER_KEYWORD);
    }

    /**
     * Gives the subject DN, then the serial in hex in brackets and a trailing space, e.g. "CN=a
     * [1234] " for serial 4660; a serial of 128 shows as [0080] because toByteArray adds a sign
     * byte.
     */
    protected String buildCertIdentifier(X509Certificate certificate) {

        if (null == certificate) {
            return null;
        }

        String serialNumber = ByteBufUtil.hexDump(certificate.getSerialNumber().toByteArray());

        String subjectX500Name = certificate.getSubjectX500Principal().getName();

        return subjectX500Name + " [" + serialNumber + "] ";
    }

}
