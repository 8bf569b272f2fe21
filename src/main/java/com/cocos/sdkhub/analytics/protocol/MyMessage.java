package com.cocos.sdkhub.analytics.protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The analytics server's answer to one posted record: a JSON object whose "code" is 0 when the
 * record was stored, and another number, with a "msg", when it was refused.
 */
public class MyMessage {
  private final boolean valid;
  private final boolean success;

  public MyMessage(String body) {
    JSONObject answer = null;
    try {
      answer = new JSONObject(body);
    } catch (JSONException e) {
      // not an answer of the server
    }
    // code must be a JSON number. A missing code, the string "0" or a body that is not JSON makes
    // the answer invalid.
    valid = answer != null && answer.opt("code") instanceof Number;
    success = valid && answer.optInt("code") == 0;
  }

  public boolean isValid() {
    return valid;
  }

  public boolean isSuccess() {
    return success;
  }
}
