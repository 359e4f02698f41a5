package com.galnevel.cert.device;

import com.galnevel.cert.Certification;

/**
 * Stand-in for a network or hardware signer, which these machines do not have: it holds no
 * certificate and hands on to its child.
 */
public class NetworkDevice extends CaDeviceBase {

    @Override
    public Certification loadCertification() {
        // A missing child ends the lookup with null instead of throwing.
        return null == child ? null : child.loadCertification();
    }
}
