package com.galnevel.processor;

/**
 * Life cycle of a downstream server.
 */
public interface MdProcessor {

    /**
     * Shares its simple name with com.galnevel.md.MdProcessor, so imports must pick the right one.
     */
    boolean start();

    boolean stop();
}
