/*
 * Posts one JSON record over HTTP and turns the reply body into a MyMessage, or returns null when
 * the request fails.
 */
package com.cocos.sdkhub.analytics.utils;

import com.cocos.sdkhub.analytics.CAAgent;
import com.cocos.sdkhub.analytics.protocol.MyMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class NetworkUtil {
  private static final int TIMEOUT_MILLIS = 10000;

  /**
   * Posts one record to the agent's upload address. Returns the server's answer, or null when no
   * answer came.
   */
  public static MyMessage post(String record) {
    HttpURLConnection connection = null;
    try {
      // The address is read on each post, so a later CAAgent.init points new posts at a new
      // server.
      connection = (HttpURLConnection) new URL(CAAgent.sharedInstance().getUploadUrl()).openConnection();
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(record.getBytes(StandardCharsets.UTF_8));
      }
      // Codes of 400 and up are read from the error stream, so a refusal body still becomes a
      // MyMessage; that stream may be null, giving an empty body.
      InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      if (in != null) {
        try (InputStream stream = in) {
          stream.transferTo(body);
        }
      }
      // An empty or non-JSON body yields a MyMessage that is not valid.
      return new MyMessage(body.toString(StandardCharsets.UTF_8.name()));
    } catch (IOException e) {
      CALog.e(e);
      return null;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
