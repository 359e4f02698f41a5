/*
 * Contract for anything that can report its encoded size in bytes through length().
 */
package com.galnevel.transport.protocol.message;

/**
 * 包含长度属性的接口
 *
 */
public interface Sizable {

    int length();
}
