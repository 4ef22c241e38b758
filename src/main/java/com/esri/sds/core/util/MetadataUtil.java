package com.esri.sds.core.util;

import com.esri.sds.SpatialDialectProvider;
import com.esri.sds.core.Initializer;

import java.sql.Connection;
import java.sql.DatabaseMetaData;

import org.json.JSONArray;
import org.json.JSONObject;

public class MetadataUtil {
  /**
   * Reads each layer's fields from its table, through the provider of the service's database.
   */
  public void collectMetadata(String tid, JSONObject service) throws Exception {
    collectMetadata(tid, Util.getServiceName(service), service, null);
  }

  /**
   * Reads each layer's fields from its table.
   *
   * @param provider the provider of the service's database; null finds it from the connection
   */
  public void collectMetadata(String tid, String serviceName, JSONObject service, SpatialDialectProvider provider)
      throws Exception {
    // One connection serves all the layers and is closed afterwards.
    try (Connection connection = Initializer.getAdminConnection(tid, Util.getDatasourceName(service), null, null)) {
      if (provider == null) {
        // Without a given provider, it is chosen from the connected database's product name.
        provider = Initializer.getSpatialDialectProvider(connection);
      }
      DatabaseMetaData metaData = connection.getMetaData();
      JSONArray layers = Util.getLayers(service);
      for (int i = 0; i < layers.length(); i++) {
        // Rewrites each layer's fields in place within the service.
        provider.discoverLayerProperties(connection, metaData, layers.getJSONObject(i));
      }
    }
  }
}
