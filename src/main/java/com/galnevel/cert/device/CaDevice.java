package com.galnevel.cert.device;

import com.galnevel.cert.Certification;

/**
 * A link of the certificate device chain: it gives a certification, or hands on to its child.
 */
public interface CaDevice {

    CaDevice getParent();

    void setParent(CaDevice parent);

    CaDevice getChild();

    void setChild(CaDevice child);

    /**
     * Returns null when neither this device nor any later one yields a certificate.
     */
    Certification loadCertification();
}
