/*
 * Typed access to a heartbeat's test request id, kept in the inherited tag map under the same tag
 * string that FixTestRequest uses for its id.
 */
package com.galnevel.message.fix;

import java.util.Map;

public class FixHeartbeat extends FixFieldMessage<FixHeartbeat> {

    private String testReqId = "112";

    private FixHeartbeat() {
    }

    private FixHeartbeat(Map<String, String> map) {
        super(map);
    }

    public static FixHeartbeat of(Map<String, String> map) {
        return new FixHeartbeat(map);
    }

    public static FixHeartbeat create() {
        return new FixHeartbeat();
    }

    public String getTestReqId() {
        return getField(testReqId);
    }

    public FixHeartbeat setTestReqId(String value) {
        return putField(testReqId, value);
    }
}
