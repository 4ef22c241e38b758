package com.esri.sds.core.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditUtil {
  /**
   * Lower-cases the table and field names of each layer in place, since fields are looked up by
   * their lower-cased names.
   *
   * @param definition a service definition
   */
  public static void normalizeInternalServiceDefinition(JSONObject definition) {
    JSONArray layers = Util.getLayers(definition);
    for (int i = 0; i < layers.length(); i++) {
      JSONObject layer = layers.getJSONObject(i);
      // Throws JSONException for a layer without a table. The layer is changed in place.
      layer.put("table", Util.getTableName(layer).toLowerCase());
      JSONArray fields = layer.optJSONArray("fields");
      // A layer without fields is skipped.
      for (int j = 0; fields != null && j < fields.length(); j++) {
        JSONObject field = fields.getJSONObject(j);
        field.put("name", field.getString("name").toLowerCase());
      }
    }
  }
}
