/*
 * Wraps a HashMap from string keys to arbitrary values, offering put, get, an emptiness check and
 * a reset.
 */
package com.galnevel.field.codec;

import java.util.HashMap;
import java.util.Map;

public final class FieldMap {
  private Map<String, Object> entries;

  public FieldMap() {
    entries = new HashMap<>();
  }

  /**
   * Copies the entries into a new map, so later puts on either map don't affect the other, though
   * the values themselves are shared.
   */
  public FieldMap(FieldMap obj) {
    entries = new HashMap<>(obj.entries);
  }

  public void put(String key, Object v) {
    entries.put(key, v);
  }

  public Object get(String key) {
    return entries.get(key);
  }

  public boolean isEmpty() {
    return entries.isEmpty();
  }

  public void clear() {
    entries = new HashMap<>();
  }

  @Override
  public String toString() {
    return entries.toString();
  }
}
