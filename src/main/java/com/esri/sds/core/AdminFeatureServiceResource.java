package com.esri.sds.core;

import com.esri.sds.core.util.EditUtil;
import com.esri.sds.core.util.MetadataUtil;
import com.esri.sds.core.util.Util;
import com.esri.sds.utility.JSONUtility;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminFeatureServiceResource {

  /**
   * Adds the layers of the definition to the service with the next free ids, reads their fields
   * from their tables and saves the service. The parameters before tid are for a remote server
   * and go unused here.
   *
   * @param definition holds the layers to add under "layers"
   */
  public void addToDefinition(String gpServerUrl, String header, String token, String sharingServerTokenKey,
      String referer, String format, boolean isPortal, String portalUrl, boolean async, String tid,
      String serviceName, JSONObject definition) throws Exception {
    // Works on a copy, so a failure while reading metadata leaves the stored service as it was
    // until editService.
    JSONObject service = JSONUtility.deepCopy(Initializer.getService(tid, serviceName));
    JSONArray layers = Util.getLayers(service);
    // Ids continue one past the highest, never filling gaps: ids 0 and 3 give 4, and no layers
    // give 0.
    int nextId = 0;
    for (int i = 0; i < layers.length(); i++) {
      nextId = Math.max(nextId, layers.getJSONObject(i).getInt("id") + 1);
    }
    JSONArray added = Util.getLayers(definition);
    for (int i = 0; i < added.length(); i++) {
      // Overwrites any id that the added layers carry, in the caller's definition too.
      layers.put(added.getJSONObject(i).put("id", nextId++));
    }
    // Lower-cases the table names before the columns are looked up by them.
    EditUtil.normalizeInternalServiceDefinition(service);
    new MetadataUtil().collectMetadata(tid, service);
    Initializer.editService(tid, serviceName, service);
  }
}
