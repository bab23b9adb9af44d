/*
 * Declares keyed parameter lookups for strings and ints; either read may throw.
 */
package com.renralia.joshige.mirror.util;

public interface ParameterHolder {
  public boolean containsParam(String key);
  public String getString(String key) throws Exception;
  public int getInt(String key) throws Exception;
}
