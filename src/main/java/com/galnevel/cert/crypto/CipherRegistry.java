/*
 * Maps a CipherAlgorithm byte code to its shared provider, filled once in the static block: code
 * 0x00 gives RsaCipher and 0x01 gives SmCipher. find returns null, not an exception, for a null
 * code or any code not registered.
 */
package com.galnevel.cert.crypto;

import java.util.HashMap;
import java.util.Map;

public final class CipherRegistry {

    private CipherRegistry() {
        throw new UnsupportedOperationException(" static class");
    }

    private static final Map<Byte, CipherProvider> registry = new HashMap<>();

    static {
        registry.put(CipherAlgorithm.RSA.getBoxedType(), RsaCipher.getInstance());
        registry.put(CipherAlgorithm.SM_2.getBoxedType(), SmCipher.getInstance());
    }

    /**
     * 根据类型号码查找适合的加密提供类
     *
     * @param type 类型号码
     * @return 对应符合的加密提供类
     */
    public static CipherProvider find(Byte type) {
        if (null == type) {
            return null;
        }
        return registry.get(type);
    }
}
