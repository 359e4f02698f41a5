package com.galnevel.cert.device;

import com.galnevel.cert.Certification;

/**
 * Tail of the device chain: nothing is handed on past it, so it ends the lookup without a
 * certificate.
 */
public class CacheDevice extends CaDeviceBase {

    @Override
    public Certification loadCertification() {
        // Never calls a child. This null ends the lookup.
        return null;
    }
}
