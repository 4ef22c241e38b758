package com.esri.sds.utility;

import org.json.JSONObject;

public class JSONUtility {
  /**
   * @return a copy of the object that shares no nested object or array with it
   */
  public static JSONObject deepCopy(JSONObject json) {
    return new JSONObject(json.toString());
  }
}
