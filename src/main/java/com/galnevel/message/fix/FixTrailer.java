/*
 * Typed access to the checksum field in the inherited tag map; the static tag getter lets code
 * find that field in a raw map. Nothing here computes a checksum: setCheckSum stores whatever
 * string it receives.
 */
package com.galnevel.message.fix;

import java.util.Map;

public class FixTrailer extends FixFieldMessage<FixTrailer> {

    private static String checkSum = "10";

    private FixTrailer() {
    }

    private FixTrailer(Map<String, String> map) {
        super(map);
    }

    public static FixTrailer of(Map<String, String> map) {
        return new FixTrailer(map);
    }

    public static FixTrailer create() {
        return new FixTrailer();
    }

    public static String getCheckSumTag() {
        return checkSum;
    }

    public String getCheckSum() {
        return getField(checkSum);
    }

    public FixTrailer setCheckSum(String value) {
        return putField(checkSum, value);
    }
}
