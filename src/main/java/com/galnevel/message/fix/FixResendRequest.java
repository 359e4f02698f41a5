/*
 * Typed access to the begin and end sequence numbers of a resend request, held as strings in the
 * inherited tag map. Neither value is parsed or compared, so nothing here checks that begin does
 * not exceed end. create() starts empty and of() wraps an existing map.
 */
package com.galnevel.message.fix;

import java.util.Map;

public class FixResendRequest extends FixFieldMessage<FixResendRequest> {

    private String beginSeqNo = "7";
    private String endSeqNo ="16";

    private FixResendRequest() {
    }

    private FixResendRequest(Map<String, String> map) {
        super(map);
    }

    public static FixResendRequest of(Map<String, String> map) {
        return new FixResendRequest(map);
    }

    public static FixResendRequest create() {
        return new FixResendRequest();
    }

    public String getBeginSeqNo() {
        return getField(beginSeqNo);
    }

    public FixResendRequest setBeginSeqNo(String value) {
        return putField(beginSeqNo, value);
    }

    public String getEndSeqNo() {
        return getField(endSeqNo);
    }

    public FixResendRequest setEndSeqNo(String value) {
        return putField(endSeqNo, value);
    }

}
