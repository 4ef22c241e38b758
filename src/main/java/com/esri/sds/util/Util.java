package com.esri.sds.util;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Helpers for service definitions and their properties.
 */
public class Util {
  /**
   * @return the string under the key, or null when the key is missing or null
   */
  public static String optString(JSONObject json, String key) {
    // isNull is true for a missing key and for JSON null. optString alone would give "" for a
    // missing key.
    return json.isNull(key) ? null : json.optString(key);
  }

  /**
   * Copies every property of the source into the target, replacing those of the same name.
   */
  public static void update(JSONObject target, JSONObject source) {
    for (String key : source.keySet()) {
      // Shallow: nested objects are shared, not copied.
      target.put(key, source.get(key));
    }
  }

  /**
   * @return the name with its ends trimmed and each run of white space made one underscore
   */
  public static String normalizeServiceName(String serviceName) {
    // "  my   service " becomes "my_service".
    return serviceName.trim().replaceAll("\\s+", "_");
  }

  /**
   * @param capabilities a comma-separated list of capability names
   */
  public static boolean hasChangeTrackingCapability(String capabilities) {
    return hasCapability(capabilities, "ChangeTracking");
  }

  /**
   * @param capabilities a comma-separated list of capability names
   */
  public static boolean hasSyncCapability(String capabilities) {
    return hasCapability(capabilities, "Sync");
  }

  private static boolean hasCapability(String capabilities, String name) {
    // "Query, sync" has Sync. Names are trimmed and compared ignoring case, and a null list
    // throws.
    return Arrays.stream(capabilities.split(",")).anyMatch(s -> s.trim().equalsIgnoreCase(name));
  }
}
