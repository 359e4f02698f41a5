/*
 * Fixed protocol constants exposed through static getters, plus classification of acknowledgement
 * codes. SUCCESS_CODE is the single success value, the five private codes make up the failure set,
 * and any other string, null included, counts as "other". AppConfig uses the capacity bounds here
 * to clamp its message pool size.
 */
package com.galnevel.config;

import com.galnevel.compress.ValueFormatter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 消息常量.
 *
 */
public final class MessageConstant {

    /** PrivateConstructor. */
    private MessageConstant() {

        // Also blocks creating an instance through reflection.
        throw new IllegalAccessError("The class of MessageConstant can't create Instance.");
    }

    /** 最大重试次数. */
    private static final int MAX_RETRY = 2;

    /** 换行符. */
    private static final String LINE_SEPARATOR = "\n";
    /** 解码成功标示. */
    private static final String DECODED_TAG = ValueFormatter.binaryToString("01");

    /** 路径分隔符. */
    private static final char PATH_SEPARATOR = '/';

    /** 空格字节码. */
    private static final byte SPACE_CODE = 0x20;

    /** 最大容量. */
    private static final int MAX_CAPACITY = 100000;

    /** 最小容量. */
    private static final int MIN_CAPACITY = 1000;

    /** 服务端名称. */
    private static final String EZEI_NAME = "EzEI";
    /** 掩码. */
    private static final String MASK = "******";

    // 对服务端确认码
    public static final String SUCCESS_CODE = "MD001";
    /**
     * These codes are private; callers test them only through isFailureCode.
     */
    private static final String DISCONNECT_CODE = "MD002";
    private static final String TIMEOUT_CODE = "MD003";
    private static final String REJECT_CODE = "MD004";
    private static final String FORMAT_ERROR_CODE = "MD301";
    private static final String NOT_FOUND_CODE = "MD101";

    /**
     * 获取 最大重试次数.
     *
     * @return
     */
    public static int getMaxRetry() {
        return MessageConstant.MAX_RETRY;
    }

    /**
     * 获取 换行符.
     *
     * @return
     */
    public static String getLineSeparator() {
        return MessageConstant.LINE_SEPARATOR;
    }

    /**
     * 获取 解码成功标示.
     *
     * @return
     */
    public static String getDecodedTag() {
        return MessageConstant.DECODED_TAG;
    }

    /**
     * 获取 路径分隔符.
     *
     * @return
     */
    public static char getPathSeparator() {
        return MessageConstant.PATH_SEPARATOR;
    }

    /**
     * 获取 空格字节码.
     *
     * @return
     */
    public static byte getSpaceCode() {
        return MessageConstant.SPACE_CODE;
    }

    /**
     * 获取 最大容量.
     *
     * @return
     */
    public static int getMaxCapacity() {
        return MessageConstant.MAX_CAPACITY;
    }

    /**
     * 获取 最小容量.
     *
     * @return
     */
    public static int getMinCapacity() {
        return MessageConstant.MIN_CAPACITY;
    }

    /**
     * 获取 服务端名称.
     *
     * @return
     */
    public static String getEzeiName() {
        return MessageConstant.EZEI_NAME;
    }

    /**
     * 获取掩码.
     *
     * @return
     */
    public static String getMask() {
        return MessageConstant.MASK;
    }

    /**
     * 是否是其他Code.
     *
     * @param code
     * @return
     */
    public static boolean isOtherCode(final String code) {
        // For null, SUCCESS_CODE.equals(null) and HashSet.contains(null) are both false, so null
        // counts as an other code.
        return !isSuccessCode(code) && !isFailureCode(code);
    }

    /**
     * 是否是success Code.
     *
     * @param code
     * @return
     */
    public static boolean isSuccessCode(final String code) {
        // Exact, case-sensitive match; "md001" is not success.
        return SUCCESS_CODE.equals(code);
    }

    /**
     * 是否是failure Code.
     *
     * @param code
     * @return
     */
    public static boolean isFailureCode(final String code) {
        // FAILURE_CODES is initialized after the code constants it lists, following textual order,
        // and class initialization finishes before any of these methods can run.
        return FAILURE_CODES.contains(code);
    }

    /** 错误码. */
    private static final Set<String> FAILURE_CODES = new HashSet<String>(Arrays.asList(
            DISCONNECT_CODE,
            TIMEOUT_CODE,
            REJECT_CODE,
            FORMAT_ERROR_CODE,
            NOT_FOUND_CODE));
}
