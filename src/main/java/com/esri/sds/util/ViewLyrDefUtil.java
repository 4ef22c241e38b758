package com.esri.sds.util;

import org.json.JSONObject;

/**
 * Helpers for the definition of a view layer.
 */
public class ViewLyrDefUtil {
  /**
   * @param viewDefinition a view layer's definition
   * @return the id of the layer that the view reads from
   */
  public static int getPrimarySourceLayerId(JSONObject viewDefinition) {
    // Throws JSONException when sourceLayerId is missing or not a number.
    return viewDefinition.getInt("sourceLayerId");
  }
}
