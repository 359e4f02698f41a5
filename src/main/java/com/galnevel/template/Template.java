package com.galnevel.template;

/**
 * Marker interface for templates.
 *
 */
public interface Template {
}
