/*
 * WebSocket message: a Result payload tagged with a MsgType interaction code, plus a map of extra
 * string fields. The registry's broadcast drops messages whose code is null. Extras are added
 * through appendExtend and read through an unmodifiable view.
 */
package com.galnevel.vertx;

import com.galnevel.vertx.push.MsgType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class WsMsg extends Result<Object> {
    private MsgType interactionCode;
    private Map<String, String> extend;

    public WsMsg(MsgType interactionCode, Object data, boolean success) {
        super(data, success);
        this.extend = new HashMap<>();
        this.interactionCode = interactionCode;
    }

    public MsgType getInteractionCode() {
        return interactionCode;
    }

    public WsMsg setInteractionCode(MsgType interactionCode) {
        this.interactionCode = interactionCode;
        return this;
    }

    /**
     * The view is backed by the live map, so appends made afterwards show through it.
     */
    public Map<String, String> getExtend() {
        return Collections.unmodifiableMap(this.extend);
    }

    public WsMsg appendExtend(String key, String value) {
        this.extend.put(key, value);
        return this;
    }
}
