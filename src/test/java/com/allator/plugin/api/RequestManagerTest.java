/*
 * Runs RequestManager through a JavaScriptBridge against a local HTTP server that serves a fixed
 * UTF-8 body at /page. The callback puts each jsFunction call into a blocking queue, so the async
 * test can wait for the worker thread's report.
 */
package com.allator.plugin.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.allator.plugin.JavaScriptBridge;
import com.allator.plugin.JavaScriptCallback;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

  /**
   * The non-ASCII letters check that the response is decoded as UTF-8.
   */
  private static final String BODY = "news \u00e9t\u00e9";
  /**
   * Nothing normally listens on loopback port 1, so loads from it fail.
   */
  private static final String UNREACHABLE = "http://127.0.0.1:1/";

  private final BlockingQueue<Object[]> mCalls = new LinkedBlockingQueue<Object[]>();
  private HttpServer mServer;
  private String mUrl;
  private JavaScriptBridge mBridge;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, which is read back to build mUrl.
    mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    mServer.createContext("/page", exchange -> {
      byte[] body = BODY.getBytes("UTF-8");
      // The length is the byte count, which is larger than the character count for these letters
      // in UTF-8.
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    mServer.start();
    mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/page";

    mBridge = new JavaScriptBridge(new JavaScriptCallback() {
      // Keeps the event function name and its first two arguments, which are the request name and
      // the content.
      @Override public void jsFunction(String name, Object... params) { mCalls.add(new Object[] { name, params[0], params[1] }); }
      @Override public void jsDocumentTrigger(Object... params) { }
    });
    mBridge.addManager(new RequestManager());
  }

  @After
  public void tearDown() {
    mServer.stop(0);
  }

  @Test
  public void contentLoadsPage() {
    assertEquals(BODY, mBridge.get("content", mUrl));
    assertEquals("", mBridge.get("content", UNREACHABLE));
  }

  @Test
  public void asyncRequestAnswersEventFunction() throws Exception {
    mBridge.set("event", "onEvent");
    mBridge.set("request:news", mUrl);
    // poll waits up to ten seconds for the worker thread and returns null on timeout, which fails
    // the assertion.
    assertArrayEquals(new Object[] { "onEvent", "news", BODY }, mCalls.poll(10, TimeUnit.SECONDS));
    mBridge.set("request:down", UNREACHABLE);
    assertArrayEquals(new Object[] { "onEvent", "down", "" }, mCalls.poll(10, TimeUnit.SECONDS));
  }
}
