/*
 * A custom analytics event whose JSON is the base event JSON with every key of the extra object
 * copied in at the top level; the category is kept only for getCategory and is not put into the
 * JSON.
 */
package com.cocos.sdkhub.analytics.event;

import android.content.Context;

import com.cocos.sdkhub.analytics.CAAgent;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomEvent extends BaseEvent{

  private String category;
  private JSONObject extra = null;

  public CustomEvent(Context context){
    super(context);
  }

  public CustomEvent(Context context,String category, JSONObject extra){
    super(context);
    this.extra = extra;
    this.category = category;
  }

  public String getCategory(){
    return category;
  }

  public JSONObject getEventJSON(){
    JSONObject json = getBaseJSON();
    try {
      if (extra != null){
        Iterator<String> iterator = extra.keys();
        while (iterator.hasNext()) {
          String key = iterator.next();
          // put replaces an existing key, so an extra key with the same name as a base field
          // overrides that field.
          json.put(key, extra.get(key));
        }
      }
    } catch (JSONException e) {
      // On a JSONException the error is reported through CAAgent and the partly filled JSON is
      // still returned.
      CAAgent.sharedInstance().sendError(e.getMessage());
    }

    return json;
  }
}
