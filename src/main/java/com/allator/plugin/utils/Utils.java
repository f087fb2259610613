/*
 * Serializes any object to a JSON string with a new Gson instance.
 */
package com.allator.plugin.utils;

import com.google.gson.Gson;

public class Utils {

  public static String toJSON(Object object) {
    return new Gson().toJson(object);
  }
}
