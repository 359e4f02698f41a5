/*
 * Broadcasts a certification-check result through WebSocketRegistry, sending the device type as
 * the payload of a CERTIFICATION_CHECK WsMsg; callers use the single INSTANCE.
 */
package com.galnevel.vertx.push;

import com.galnevel.cert.device.DeviceType;
import com.galnevel.vertx.WebSocketRegistry;
import com.galnevel.vertx.WsMsg;

public class CertificationPusher {
	public final static CertificationPusher INSTANCE = new CertificationPusher();
	private final MsgType type = MsgType.CERTIFICATION_CHECK;

	private CertificationPusher() {
	}

	public void publishCertification(DeviceType deviceType) {
		WebSocketRegistry.getInstance().broadcast(new WsMsg(type, deviceType, true));
	}
}
