package com.esri.sds.core.util;

import com.esri.sds.SpatialDialect;
import com.esri.sds.SpatialDialectProvider;
import com.esri.sds.core.Initializer;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for the layers of a service definition (the format is in the README).
 */
public class Util extends com.esri.sds.util.Util {
  /**
   * Compared in lower case by isReservedFieldNameInGdb.
   */
  private static final Set<String> RESERVED_FIELD_NAMES =
      Set.of("objectid", "shape", "shape_length", "shape_area", "globalid");

  public static String getServiceName(JSONObject service) {
    // This and the getters below throw JSONException when the key is missing.
    return service.getString("name");
  }

  public static String getDatasourceName(JSONObject service) {
    return service.getString("datasource");
  }

  public static JSONArray getLayers(JSONObject service) {
    return service.getJSONArray("layers");
  }

  /**
   * @return the layer with the id, or null when the service has none
   */
  public static JSONObject findLayer(JSONObject service, int layerId) {
    JSONArray layers = getLayers(service);
    for (int i = 0; i < layers.length(); i++) {
      // The first layer with the id wins.
      if (layers.getJSONObject(i).getInt("id") == layerId) {
        return layers.getJSONObject(i);
      }
    }
    return null;
  }

  public static String getTableName(JSONObject layer) {
    return layer.getString("table");
  }

  /**
   * @return the name of the layer's geometry column, or null for a table without geometry
   */
  public static String getGeometryField(JSONObject layer) {
    return optString(layer, "geometryField");
  }

  public static boolean hasAttachments(JSONObject layer) {
    // An "attachments" object on the layer is what marks attachments as enabled.
    return layer.optJSONObject("attachments") != null;
  }

  public static String getAttachTableName(JSONObject layer) {
    // Throws JSONException when attachments are not enabled. Check hasAttachments first.
    return layer.getJSONObject("attachments").getString("table");
  }

  /**
   * @return the dialect of the database product for the layer, or null when none serves it
   */
  public static SpatialDialect getSpatialDialect(String productName, String productVersion, JSONObject layer) {
    SpatialDialectProvider provider =
        Initializer.getSpatialDialectProvider(productName, productVersion, getGeometryField(layer));
    return provider == null ? null : provider.getDialect();
  }

  /**
   * @param layer a copy of the layer's definition, changed in place
   * @return the layer as callers see it: without its table, and hasAttachments in place of the
   * attachment table
   */
  public static JSONObject getOutputLayerDefinition(JSONObject layer) {
    // Must run before "attachments" is removed, or every layer would report false.
    layer.put("hasAttachments", hasAttachments(layer));
    layer.remove("table");
    layer.remove("attachments");
    return layer;
  }

  /**
   * @param kind the layer's property that holds its own limit
   * @return the layer's limit of that kind, else the service's maxRecordCount, else 1000
   */
  public static int getMaxRecordCount(SpatialDialect dialect, String kind, JSONObject service, int layerId) {
    // The layer must exist in the service. A layer without the property and a service with
    // maxRecordCount 2000 give 2000, and with neither they give 1000.
    return findLayer(service, layerId).optInt(kind, service.optInt("maxRecordCount", 1000));
  }

  /**
   * @return the layer's fields by lower-cased name
   */
  public static JSONObject getFieldInfos(JSONObject layer) {
    JSONObject infos = new JSONObject();
    JSONArray fields = layer.optJSONArray("fields");
    for (int i = 0; fields != null && i < fields.length(); i++) {
      // Names differing only in case collapse, and the later field wins.
      infos.put(fields.getJSONObject(i).getString("name").toLowerCase(), fields.getJSONObject(i));
    }
    return infos;
  }

  /**
   * @return the layer's lower-cased field names
   */
  public static Set<String> getFieldNames(JSONObject layer) {
    return getFieldInfos(layer).keySet();
  }

  /**
   * Updates each field of the array from the info of the same lower-cased name.
   */
  public static void updateFieldJSONArray(JSONArray fields, JSONObject fieldInfos) {
    for (int i = 0; i < fields.length(); i++) {
      // Fields without an info stay unchanged. Update overwrites matching properties and keeps the
      // rest.
      JSONObject info = fieldInfos.optJSONObject(fields.getJSONObject(i).getString("name").toLowerCase());
      if (info != null) {
        update(fields.getJSONObject(i), info);
      }
    }
  }

  /**
   * @return the layer's indexes, or null when it has none
   */
  public static JSONArray getIndexes(JSONObject layer) {
    return layer.optJSONArray("indexes");
  }

  /**
   * @return the layer's global id field, or null when it has none
   */
  public static String getGlobalIdFieldName(JSONObject layer) {
    return optString(layer, "globalIdField");
  }

  public static String getQualifiedDomainName(String owner, String domainName) {
    // "owner" and "roads" give "owner.roads".
    return owner + "." + domainName;
  }

  /**
   * @return the table of the service's layer with the id
   */
  public static String getRelationshipTableName(JSONObject service, int layerId) {
    // The layer must exist in the service.
    return getTableName(findLayer(service, layerId));
  }

  /**
   * @return the relationships of the service's layer with the id, or null when it has none
   */
  public static JSONArray getRelationships(JSONObject service, int layerId) {
    // The layer must exist in the service.
    return findLayer(service, layerId).optJSONArray("relationships");
  }

  /**
   * @return a copy of an administrator's layer info whose values that name a field of the layer
   * are lower-cased, as the layer's field names are
   */
  public static JSONObject getInternalAdminLayerInfo(JSONObject adminInfo, Set<String> fieldNames) {
    // The string round trip copies nested values too, so adminInfo is never changed.
    JSONObject info = new JSONObject(adminInfo.toString());
    for (String key : adminInfo.keySet()) {
      // Only top-level strings change: "OBJECTID" becomes "objectid" when the layer has that
      // field, and other values keep their case.
      if (adminInfo.get(key) instanceof String value && fieldNames.contains(value.toLowerCase())) {
        info.put(key, value.toLowerCase());
      }
    }
    return info;
  }

  public static boolean isReservedFieldNameInGdb(String fieldName) {
    // Case-insensitive, so "Shape" is reserved.
    return RESERVED_FIELD_NAMES.contains(fieldName.toLowerCase());
  }
}
