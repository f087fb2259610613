/*
 * Loads the text behind a URL for script calls, either on a new thread that reports through the
 * stored callback or directly on the caller's thread. set handles only the async method and reads
 * its second value as JSON with name, url and eventFunction. get handles only the sync method and
 * uses its second value as the URL. Both go through load, which reads the whole response and
 * decodes it as UTF-8.
 */
package com.allator.plugin.api;

import android.util.Log;

import com.allator.plugin.AbstractManager;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class RequestManager extends AbstractManager {

  private static final String TAG = "TBPlayer/Request";

  public static final String METHOD_ASYNC = "async",
      METHOD_SYNC = "sync";

  public static class AsyncRequestJson {

    public String name;
    public String url;
    public String eventFunction;

    public AsyncRequestJson(String name, String url, String eventFunction) {
      this.name = name;
      this.url = url;
      this.eventFunction = eventFunction;
    }
  }

  @Override
  public String name() {
    return "request";
  }

  @Override
  public String[] methods() {
    return new String[] { METHOD_ASYNC, METHOD_SYNC };
  }

  @Override
  public boolean has(String value1, String value2) {
    return METHOD_ASYNC.equals(value1) || METHOD_SYNC.equals(value1);
  }

  @Override
  public void set(String value1, String value2)
  {
    if (!METHOD_ASYNC.equals(value1)) {
      Log.e(TAG, "set " + value1 + " not found!");
      return;
    }

    final AsyncRequestJson json = new Gson().fromJson(value2, AsyncRequestJson.class);

    new Thread(new Runnable() {
      @Override
      public void run() {
        // Stays empty when the load fails, so the event function still runs, with empty content.
        String content = "";
        try {
          content = load(json.url);
        }
        catch (Exception e) {
          Log.e(TAG, "request " + json.name + " " + json.url + " failed", e);
        }
        // Runs on the worker thread, so mCallback must be set before set starts that thread.
        mCallback.jsFunction(json.eventFunction, json.name, content);
      }
    }).start();
  }

  @Override
  public String get(String value1, String value2) throws IOException
  {
    if (!METHOD_SYNC.equals(value1)) {
      Log.e(TAG, "get " + value1 + " not found!");
      return "";
    }
    return load(value2);
  }

  private static String load(String url) throws IOException
  {
    Log.d(TAG, "load " + url);

    InputStream in = new URL(url).openStream();
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int count; (count = in.read(buffer)) != -1; ) {
        out.write(buffer, 0, count);
      }
      return out.toString("UTF-8");
    }
    finally {
      // Closes the stream even when reading or decoding throws.
      in.close();
    }
  }
}
