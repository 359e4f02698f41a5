/*
 * Typed access to the gap-fill flag and the new sequence number of a sequence reset, stored as
 * strings in the inherited tag map. The tag strings are static, and the static getters expose
 * them, which lets other code look these fields up in a raw map without building an object.
 */
package com.galnevel.message.fix;

import java.util.Map;

public class FixSequenceReset extends FixFieldMessage<FixSequenceReset> {

    private static final String gapFillFlag = "123";
    private static final String newSeqNo = "36";

    private FixSequenceReset() {
    }

    private FixSequenceReset(Map<String, String> map) {
        super(map);
    }

    public static FixSequenceReset of(Map<String, String> map) {
        return new FixSequenceReset(map);
    }

    public static FixSequenceReset create() {
        return new FixSequenceReset();
    }

    public static String getGapFillFlagTag() {
        return gapFillFlag;
    }

    public static String getNewSeqNoTag() {
        return newSeqNo;
    }

    public String getGapFillFlag() {
        return getField(gapFillFlag);
    }

    public FixSequenceReset setGapFillFlag(String s) {
        return putField(gapFillFlag, s);
    }

    public String getNewSeqNo() {
        return getField(newSeqNo);
    }

    public FixSequenceReset setNewSeqNo(String s) {
        return putField(newSeqNo, s);
    }

}
