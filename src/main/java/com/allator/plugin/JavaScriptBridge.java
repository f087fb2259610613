/*
 * Exposes named managers to JavaScript in a WebView, each registered under its name and given the
 * shared callback. The has/set/get entry points first turn the text "undefined" into null. Known
 * ids are then routed to a fixed manager (device, player, system, files, settings, request, proxy)
 * by calling the same method again with the manager name and the id as its first value; other ids
 * are looked up as manager names directly. Failures are logged and become false, no action or an
 * empty string. The player event function given through "event" is kept and attached to later
 * asynchronous requests.
 */
package com.allator.plugin;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.allator.plugin.api.RequestManager;
import com.allator.plugin.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class JavaScriptBridge {
  
  private static final String TAG = "TBPlayer/JS";

  /**
   * Prefixes are stripped before forwarding, so get("settings:volume", v) becomes get("settings",
   * "volume", v).
   */
  public static final String PRE_METHOD_INIT = "init:",
      PRE_METHOD_SETTINGS = "settings:",
      PRE_METHOD_REQUEST = "request:",
      METHOD_CAN_SHARE = "canShare",
      METHOD_CONTENT = "content",
      METHOD_INIT = "init";

  /**
   * Keyed by manager name; registering a second manager with the same name replaces the first.
   */
  private final Map<String, AbstractManager> mManagers;
  private final JavaScriptCallback mCallback;

  /**
   * Null until JavaScript calls set("event", fn), so requests made before that carry null.
   */
  private String mJSPlayerEventFunction = null;

  public JavaScriptBridge(JavaScriptCallback callback) {
    mCallback = callback;
    mManagers = new HashMap<String, AbstractManager>();
  }

  public void addManager(AbstractManager manager)
  {
    Log.d(TAG, "Add manager " + manager.name() + ", methods " + Utils.toJSON(manager.methods()));

    // The manager shares the bridge's callback, so its results reach JavaScript the same way as
    // every other manager's.
    manager.setCallback(mCallback);
    mManagers.put(manager.name(), manager);
  }

  public String[] getManagerList() {
    // Order follows HashMap iteration, not registration order.
    return mManagers.keySet().toArray(new String[mManagers.size()]);
  }

  @JavascriptInterface
  public String managers()
  {
    ArrayList<String> list = new ArrayList<String>();

    for (String key : mManagers.keySet()) {
      list.add(key);
    }

    return Utils.toJSON(list);
  }

  @JavascriptInterface
  public String methods(String id)
  {
    // An unknown id yields an empty JSON array instead of an error.
    String[] list = new String[0];

    if (mManagers.containsKey(id)) {
      list = mManagers.get(id).methods();
    }
    
    return Utils.toJSON(list);
  }

  @JavascriptInterface
  public boolean has(String id) {
    return has(id, null, null);
  }

  @JavascriptInterface
  public boolean has(String id, String value1) {
    return has(id, value1, null);
  }

  @JavascriptInterface
  public boolean has(String id, String value1, String value2)
  {
    // The literal text "undefined" coming from JavaScript is treated as a missing argument.
    if (value1 != null && value1.equals("undefined")) { value1 = null; }
    if (value2 != null && value2.equals("undefined")) { value2 = null; }

    try {

      // An unknown id and a manager answering false both give false.
      if (mManagers.containsKey(id) && mManagers.get(id).has(value1, value2)) {
        Log.d(TAG + "/HAS", id + " : " + (value1 == null ? "{null}" : value1) + " " + (value2 == null ? "{null}" : value2) + " found.");
        return true;
      }
      else {
        Log.e(TAG + "/HAS", id + " : " + (value1 == null ? "{null}" : value1) + " " + (value2 == null ? "{null}" : value2) + " not found!");
        return false;
      }

    }
    catch (Exception e) {
      Log.d(TAG + "/HAS", id + " : " + (value1 == null ? "{null}" : value1) + " " + (value2 == null ? "{null}" : value2) + " exception!");
      e.printStackTrace();
      return false;
    }
  }

  @JavascriptInterface
  public void set(String id) {
    set(id, null, null);
  }

  @JavascriptInterface
  public void set(String id, String value1) {
    set(id, value1, null);
  }

  @JavascriptInterface
  public void set(String id, String value1, String value2)
  {
    if (value1 != null && value1.equals("undefined")) { value1 = null; }
    if (value2 != null && value2.equals("undefined")) { value2 = null; }

    try {
      // Routed ids become value1 of the target manager and the caller's value1 becomes value2,
      // while the caller's value2 is dropped; set("play", "x") turns into set("player", "play",
      // "x").
      if (id.equals("prepare") || id.equals("removePrepare") || id.equals("stopPrepare") || id.equals("ignoreQuerys")) {
        set("proxy", id, value1);
      }
      else if (id.equals("event")) {
        set("player", id, value1);

        // storing player event function
        mJSPlayerEventFunction = value1;
      }
      else if (id.startsWith(PRE_METHOD_INIT)) {
        set("player", id.substring(PRE_METHOD_INIT.length()), value1);
      }
      else if (id.equals("ready") || id.equals("pause") || id.equals("stop") || id.equals("play") || id.equals("fullscreen") || id.equals("video") || id.equals("position") || id.equals("orientation") || id.equals("aspect")) {
        set("player", id, value1);
      }
      else if (id.equals("update") || id.equals("clearCache") || id.equals("canFinish") || id.equals("sendStatus") || id.equals("alert") || id.equals("openUrl") || id.equals("systemSettings") || id.equals("share")) {
        set("system", id, value1);
      }
      else if (id.startsWith(PRE_METHOD_SETTINGS)) {
        set("settings", id.substring(PRE_METHOD_SETTINGS.length()), value1);
      }
      else if (id.startsWith(PRE_METHOD_REQUEST)) {
        // The name after the prefix, its argument and the stored event function are serialized to
        // JSON and handed to the request manager's "async" operation.
        final RequestManager.AsyncRequestJson json =
                new RequestManager.AsyncRequestJson(
                        id.substring(PRE_METHOD_REQUEST.length()), value1, mJSPlayerEventFunction);
        set("request", "async", Utils.toJSON(json));
      }
      else if (mManagers.containsKey(id)) {
        // Every routed call ends up here through recursion, with the manager name as id.
        mManagers.get(id).set(value1, value2);
        Log.d(TAG + "/SET", id + " : " + (value1 == null ? "{null}" : value1) + " " + (value2 == null ? "{null}" : value2));
      }
      else {
        Log.e(TAG + "/SET", id + " : " + (value1 == null ? "{null}" : value1) + " " + (value2 == null ? "{null}" : value2) + " not found!");
      }

    }
    catch (Exception e) {
      Log.d(TAG + "/SET", id + " : " + (value1 == null ? "{null}" : value1) + " " + (value2 == null ? "{null}" : value2) + " exception!");
      e.printStackTrace();
    }
  }

  @JavascriptInterface
  public String get(String id) {
    
    return get(id, null, null);
  }

  @JavascriptInterface
  public String get(String id, String value1)
  {
    return get(id, value1, null);
  }

  @JavascriptInterface
  public String get(String id, String value1, String value2)
  {
    if (value1 != null && value1.equals("undefined")) { value1 = null; }
    if (value2 != null && value2.equals("undefined")) { value2 = null; }

    try {

      // Only the shared "1" branch and direct manager lookups fall through to the logging below;
      // every other branch returns early.
      String result = "";

      // forwarded requests are logged by the nested call only
      if (id.equals("build") || id.equals("device_id") || id.equals("device_mac") || id.equals("device_name") ||
          id.equals("version") || id.equals("diagonal"))
      {
        return get("device", id, value1);
      }
      else if (id.equals("fullscreen") || id.equals("video") || id.equals("playing") || id.equals("currentPosition") || id.equals("duration") || id.equals("decoders") || id.equals("aspect") || id.equals("aspectList")) 
      {
        return get("player", id, value1);
      }
      else if (id.equals("canFinish")) 
      {
        return get("system", id, value1);
      }
      else if (id.equals("rootList")|| id.equals("filesList"))
      {
        return get("files", id, value1);
      }
      else if (id.equals("systemSettings") || id.equals(METHOD_CAN_SHARE))
      {
        result = "1"; // always reported as supported
      }
      else if (id.startsWith(PRE_METHOD_SETTINGS))
      {
        return get("settings", id.substring(PRE_METHOD_SETTINGS.length()), value1);
      }
      else if (id.startsWith(PRE_METHOD_INIT))
      {
        // Unlike the other routes, value1 is not passed on, so the player receives only the
        // stripped name.
        return get("player", id.substring(PRE_METHOD_INIT.length()));
      }
      else if (id.equals(METHOD_CONTENT))
      {
        // "content" is a synchronous fetch through the request manager, with value1 as its
        // argument.
        return get("request", "sync", value1);
      }
      else if (mManagers.containsKey(id))
      {
        result = mManagers.get(id).get(value1, value2);
      }
      else {
        Log.e(TAG + "/GET", id + " : " + (value1 == null ? "{null}" : value1) + " " + (value2 == null ? "{null}" : value2) + " not found!");
        return "";
      }

      // Results longer than 128 characters are logged by length only, so a 500-character result
      // appears as "{500 bytes}".
      Log.d(TAG + "/GET", id + " : " + (value1 == null ? "{null}" : value1) + " " + (value2 == null ? "{null}" : value2) + " -> " + (result.length() > 128 ? String.format("{%d bytes}", result.length()) : result));

      return result;
    }
    catch (Exception e) {
      Log.e(TAG + "/GET", id + " : " + (value1 == null ? "{null}" : value1) + " " + (value2 == null ? "{null}" : value2) + " exception!");
      e.printStackTrace();
      // Any exception, including one thrown inside a manager, gives JavaScript an empty string.
      return "";
    }

  }

}
