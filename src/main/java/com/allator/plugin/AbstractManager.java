/*
 * Contract for a named manager that lists its method names, answers has, set and get with two
 * string values, and holds a callback that subclasses can call.
 */
package com.allator.plugin;

public abstract class AbstractManager {

  protected JavaScriptCallback mCallback;

  public abstract String name();

  public abstract String[] methods();

  public void setCallback(JavaScriptCallback callback) {
    mCallback = callback;
  }

  public abstract boolean has(String value1, String value2) throws Exception;

  public abstract void set(String value1, String value2) throws Exception;

  public abstract String get(String value1, String value2) throws Exception;
}
