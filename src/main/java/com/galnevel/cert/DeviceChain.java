/*
 * Builds a linked chain of certificate devices and asks it for one certificate. The chain starts
 * at a SystemDevice and ends at a CacheDevice; addDevice splices each new device in just before
 * the CacheDevice, so registerDefaultDevices yields System, Network, DiskPfx, Proxy, then Cache.
 * getCertification calls only the head, and a device that cannot load a certificate, as
 * DiskPfxDevice shows, passes the call to its child. A null result or any exception becomes a
 * CertificationException with INIT_ERROR.
 */
package com.galnevel.cert;

import com.galnevel.exception.CertificationException;
import com.galnevel.cert.device.CacheDevice;
import com.galnevel.cert.device.CaDevice;
import com.galnevel.cert.device.DiskPfxDevice;
import com.galnevel.cert.device.NetworkDevice;
import com.galnevel.cert.device.ProxyDevice;
import com.galnevel.cert.device.SystemDevice;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceChain {

    private static final Logger logger = LogManager.getLogger(DeviceChain.class);

    private final CaDevice primaryDevice = new SystemDevice();

    private final CaDevice secondaryDevice = new CacheDevice();

    public DeviceChain() {
        primaryDevice.setChild(this.secondaryDevice);
        secondaryDevice.setParent(this.primaryDevice);
    }

    public void registerDefaultDevices() {
        this.addDevice(new NetworkDevice());
        this.addDevice(new DiskPfxDevice());
        this.addDevice(new ProxyDevice());
    }

    /**
     * Links both ways around the insertion point; e.g. with System to Cache, adding Network gives
     * System to Network to Cache.
     */
    public void addDevice(CaDevice newDevice) {
        if (null == newDevice) {
            logger.error("new CaDevice is null");
            return;
        }
        CaDevice originalParent = secondaryDevice.getParent();
        newDevice.setParent(originalParent);
        newDevice.setChild(secondaryDevice);
        originalParent.setChild(newDevice);
        secondaryDevice.setParent(newDevice);
    }

    public Certification getCertification() throws CertificationException {

        try {
            Certification certification = primaryDevice.loadCertification();
            if (null == certification) {
                logger.error("certification not found");
                throw new CertificationException(
                        "certification not found",
                        CertificationException.ErrorCode.INIT_ERROR
                );
            }
            return certification;
        } catch (Exception e) {
            logger.error("certification not found.", e);
            throw new CertificationException(
                    "certification not found",
                    CertificationException.ErrorCode.INIT_ERROR, e
            );

        }
    }

}
