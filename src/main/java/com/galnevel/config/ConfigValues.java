/*
 * Static helpers that turn a Properties object into a string map and read typed values from it,
 * falling back to a caller-supplied default when a key is absent.
 */
package com.galnevel.config;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 配置值.
 */
final class ConfigValues {

    /**
     * Default Constructor.
     */
    private ConfigValues() {

        // Also blocks creating an instance through reflection, the only way to reach a private
        // constructor.
        throw new IllegalAccessError("static class, can not use constructor.");
    }

    /**
     * 获取字符串.
     */
    public static String getString(final Map<String, String> properties,
            final String key, final String defaultValue) {
        // Only a missing key or a null value selects the default; an empty value returns "" after
        // trimming, unlike the typed getters, which treat empty as missing.
        if (null == properties.get(key)) {
            return defaultValue;
        }

        return String.valueOf(properties.get(key)).trim();
    }

    /**
     * 获取int值.
     */
    public static int getInt(
            final Map<String, String> properties,
            final String key,
            final int defaultValue) {
        final String value = properties.get(key);
        // Empty means default, but nothing is trimmed, so "12 " or "abc" throws
        // NumberFormatException to the caller.
        return (value == null || value.isEmpty()) ?
                defaultValue : Integer.parseInt(value);
    }

    /**
     * 获取byte值.
     */
    public static byte getByte(final Map<String, String> properties,
            final String key, final byte defaultValue) {
        final String value = properties.get(key);
        return (value == null || value.isEmpty()) ?
                defaultValue : Byte.parseByte(value);
    }

    /**
     * 获取boolean值.
     */
    public static boolean getBoolean(
            final Map<String, String> properties,
            final String key,
            final Boolean defaultValue) {
        final String value = properties.get(key);
        // parseBoolean gives true only for a case-insensitive "true"; "yes" or "1" give false, not
        // the default.
        return (value == null || value.isEmpty()) ?
                defaultValue : Boolean.parseBoolean(value);
    }

    /**
     * Properties --> Map.
     */
    public static Map<String, String> toMap(final Properties properties) {

        final Map<String, String> map = new HashMap<String, String>();

        for (final Map.Entry<Object, Object> entry : properties.entrySet()) {

            // Keys and values become strings through String.valueOf; two keys with the same string
            // form keep only the last one iterated.
            map.put(
                    String.valueOf(entry.getKey()),
                    (null == entry.getValue()) ?
                            null : String.valueOf(entry.getValue()));
        }

        return map;
    }

}
