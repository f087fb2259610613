/*
 * Lets managers call back into JavaScript by function name or document trigger.
 */
package com.allator.plugin;

public interface JavaScriptCallback {

  void jsFunction(String name, Object... params);

  void jsDocumentTrigger(Object... params);
}
