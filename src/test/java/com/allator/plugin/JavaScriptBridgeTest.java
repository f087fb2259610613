/*
 * Checks how JavaScriptBridge routes script calls, using six recording managers registered under
 * fixed names before each test. Each manager logs its calls to a shared list and answers get with
 * the log entry, so each assertion shows which manager got a call and with what values. The tests
 * cover listing managers and methods, has answers, name-to-manager routing, and the defaults for
 * unknown names and throwing managers.
 */
package com.allator.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JavaScriptBridgeTest {

  private static final String[] NAMES = { "player", "device", "system", "files", "settings", "proxy" };

  // Stands for the app's managers: logs each call, answers get with it, throws on "fail".
  private class RecordingManager extends AbstractManager {

    private final String mName;

    RecordingManager(String name) { mName = name; }

    private String record(String call, String value1, String value2) {
      if ("fail".equals(value1)) { throw new IllegalStateException(value1); }
      String entry = mName + " " + call + " " + value1 + " " + value2;
      mLog.add(entry);
      return entry;
    }

    @Override public String name() { return mName; }
    @Override public String[] methods() { return new String[] { "play", "stop" }; }
    /**
     * True only for value1 "a" with value2 null, since the entry must end in "a null":
     * has("player", "a") passes, has("player", "a", "b") does not.
     */
    @Override public boolean has(String value1, String value2) { return record("has", value1, value2).endsWith("a null"); }
    @Override public void set(String value1, String value2) { record("set", value1, value2); }
    @Override public String get(String value1, String value2) { return record("get", value1, value2); }
  }

  private final List<String> mLog = new ArrayList<String>();
  private JavaScriptBridge mBridge;

  @Before
  public void setUp() {
    // A null callback is enough here, because the recording managers never call it.
    mBridge = new JavaScriptBridge(null);
    for (String name : NAMES) {
      mBridge.addManager(new RecordingManager(name));
    }
  }

  @Test
  public void listsRegisteredManagers() {
    HashSet<String> expected = new HashSet<String>(Arrays.asList(NAMES));
    assertEquals(expected, new HashSet<String>(Arrays.asList(mBridge.getManagerList())));
    // Both listings are compared as sets, so their order is not checked.
    assertEquals(expected, new HashSet<String>(Arrays.asList(new Gson().fromJson(mBridge.managers(), String[].class))));
  }

  @Test
  public void methodsOfManagerOrEmpty() {
    assertEquals("[\"play\",\"stop\"]", mBridge.methods("player"));
    assertEquals("[]", mBridge.methods("unknown"));
  }

  @Test
  public void hasAsksManager() {
    assertTrue(mBridge.has("player", "a"));
    assertFalse(mBridge.has("player", "a", "b"));
    assertFalse(mBridge.has("player", "undefined", "undefined"));
    // The bridge turned both "undefined" values into null before calling the manager.
    assertEquals("player has null null", mLog.get(mLog.size() - 1));
    assertFalse(mBridge.has("unknown", "a"));
    // A manager that throws gives false instead of an exception.
    assertFalse(mBridge.has("player", "fail"));
  }

  @Test
  public void setRoutesToManagers() {
    // Unprefixed names reach a fixed manager each (prepare to proxy, event and play to player,
    // share to system); "settings:lang" reaches settings as lang and "init:volume" reaches player
    // as volume.
    mBridge.set("prepare", "url");
    mBridge.set("event", "onEvent");
    mBridge.set("init:volume", "3");
    mBridge.set("play", "undefined");
    mBridge.set("share", "text");
    mBridge.set("settings:lang", "en");
    mBridge.set("files", "copy", "to");
    mBridge.set("unknown", "x");
    // The unknown name and the throwing call add no log entry, and the test passes only if the
    // bridge catches the exception.
    mBridge.set("player", "fail");
    assertEquals(Arrays.asList("proxy set prepare url", "player set event onEvent", "player set volume 3",
        "player set play null", "system set share text", "settings set lang en", "files set copy to"), mLog);
  }

  @Test
  public void getRoutesToManagers() {
    assertEquals("device get build null", mBridge.get("build"));
    assertEquals("player get playing x", mBridge.get("playing", "x"));
    assertEquals("system get canFinish null", mBridge.get("canFinish"));
    assertEquals("files get rootList /", mBridge.get("rootList", "/"));
    assertEquals("settings get lang en", mBridge.get("settings:lang", "en"));
    assertEquals("player get volume null", mBridge.get("init:volume"));
    // The bridge answers these two with "1" itself, because a recording manager would return its
    // log entry instead.
    assertEquals("1", mBridge.get("systemSettings"));
    assertEquals("1", mBridge.get("canShare"));
    assertEquals("", mBridge.get("unknown"));
    assertEquals("", mBridge.get("player", "fail"));
  }
}
