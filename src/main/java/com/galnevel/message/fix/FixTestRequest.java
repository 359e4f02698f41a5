/*
 * Typed access to the test request id in the inherited tag map. create() starts empty and of()
 * wraps an existing field map; the id tag is the same one FixHeartbeat reads.
 */
package com.galnevel.message.fix;

import java.util.Map;

public class FixTestRequest extends FixFieldMessage<FixTestRequest> {

    private String testReqId = "112";

    private FixTestRequest() {
    }

    private FixTestRequest(Map<String, String> map) {
        super(map);
    }

    public static FixTestRequest of(Map<String, String> map) {
        return new FixTestRequest(map);
    }

    public static FixTestRequest create() {
        return new FixTestRequest();
    }

    public String getTestReqId() {
        return getField(testReqId);
    }

    public FixTestRequest setTestReqId(String value) {
        return putField(testReqId, value);
    }
}
