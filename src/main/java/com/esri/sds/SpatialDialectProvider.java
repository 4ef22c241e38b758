package com.esri.sds;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.json.JSONObject;

/**
 * Serves the dialect of one database product.
 */
public interface SpatialDialectProvider {
  /**
   * The dialect for schema work, which may be the provider itself.
   */
  SpatialDialect getDialect();

  /**
   * Reads the columns of the layer's table into the layer's fields.
   */
  void discoverLayerProperties(Connection connection, DatabaseMetaData metaData, JSONObject layer)
      throws SQLException;
}
