/*
 * Serves PostgreSQL as both the dialect and its own provider. Schema requests build DDL strings
 * with double-quoted identifiers and pass them to execute, which runs them in order on a new admin
 * connection for the datasource. discoverLayerProperties reads a table's columns through JDBC
 * metadata into the layer's fields. The result-window setter and the domain update throw, and the
 * remote-server parameters go unused.
 */
package com.esri.sds;

import com.esri.sds.core.Initializer;
import com.esri.sds.core.util.Util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The dialect of PostgreSQL, which is its own provider.
 */
public class PostgreSQLSpatialDialect extends SpatialDialect implements SpatialDialectProvider {
  /**
   * Stays unquoted in the DDL, so PostgreSQL folds it to lower case, which matches the unquoted
   * attachmentid column that QueryUtil selects.
   */
  private static final String ATTACHMENT_KEY_FIELD = "attachmentid";

  @Override
  public SpatialDialect getDialect() {
    // Provider and dialect are the same object, so the one instance that Initializer creates fills
    // both roles.
    return this;
  }

  @Override
  public void discoverLayerProperties(Connection connection, DatabaseMetaData metaData, JSONObject layer)
      throws SQLException {
    JSONArray fields = new JSONArray();
    // The table name goes in as a JDBC pattern, so an _ or % in it matches any character. The null
    // column pattern takes every column, limited to the connection's current catalog and schema.
    try (ResultSet columns = metaData.getColumns(connection.getCatalog(), connection.getSchema(),
        Util.getTableName(layer), null)) {
      while (columns.next()) {
        fields.put(new JSONObject().put("name", columns.getString("COLUMN_NAME"))
            .put("type", columns.getString("TYPE_NAME")));
      }
    }
    // Replaces any fields the layer already had; a table with no matching columns leaves an empty
    // array.
    layer.put("fields", fields);
  }

  /**
   * @return -1: PostgreSQL keeps no result window
   */
  @Override
  public int getMaxResultWindow(Connection connection, String tableName) {
    return -1;
  }

  @Override
  public void setMaxResultWindow(Connection connection, String tableName, int maxResultWindow) {
    throw new UnsupportedOperationException();
  }

  @Override
  public JSONObject addRemoveFields(String gpServerUrl, String header, String token, String sharingServerTokenKey,
      boolean isPortal, String operation, String tid, String database, String tableName,
      JSONArray relationshipTables, JSONArray fields) throws SQLException {
    List<String> sql = new ArrayList<>();
    for (int i = 0; i < fields.length(); i++) {
      JSONObject field = fields.optJSONObject(i);
      // A plain string drops that column; an object adds a column under its lower-cased name. For
      // example, [{name: Area, type: integer}, "owner"] on parcels gives ALTER TABLE "parcels" ADD
      // COLUMN "area" "integer", then ALTER TABLE "parcels" DROP COLUMN "owner".
      sql.add("ALTER TABLE " + quote(tableName) + (field == null ? " DROP COLUMN " + quote(fields.getString(i))
          : " ADD COLUMN " + quote(field.getString("name").toLowerCase()) + " " + quote(field.getString("type"))));
    }
    execute(tid, database, sql);
    // Null tells callers that the added fields were kept as given.
    return null;
  }

  @Override
  public void addDeleteIndexes(String gpServerUrl, String header, String token, String sharingServerTokenKey,
      boolean isPortal, String operation, String tid, String database, String tableName, JSONArray indexes)
      throws SQLException {
    List<String> sql = new ArrayList<>();
    for (int i = 0; i < indexes.length(); i++) {
      JSONObject index = indexes.optJSONObject(i);
      if (index == null) {
        sql.add("DROP INDEX " + quote(indexes.getString(i)));
      } else {
        List<String> columns = new ArrayList<>();
        // Each field is trimmed and lower-cased to match the normalized field names. {name: idx,
        // fields: "Owner, Area"} gives CREATE INDEX "idx" ON "t" ("owner", "area").
        for (String field : index.getString("fields").split(",")) {
          columns.add(quote(field.trim().toLowerCase()));
        }
        sql.add("CREATE INDEX " + quote(index.getString("name")) + " ON " + quote(tableName)
            + " (" + String.join(", ", columns) + ")");
      }
    }
    execute(tid, database, sql);
  }

  @Override
  public JSONObject enableAttachments(String gpServerUrl, String header, String token, String sharingServerTokenKey,
      boolean isPortal, String tid, String database, String tableName) throws SQLException {
    // The column names match those that QueryUtil.executeFetchAttachment reads. serial numbers
    // attachments from 1, and rel_objectid ties each one to a feature. A table named parcels gets
    // parcels_attach.
    execute(tid, database, List.of("CREATE TABLE " + quote(attachTableName(tableName)) + " ("
        + ATTACHMENT_KEY_FIELD + " serial PRIMARY KEY, rel_objectid integer, name text, content_type text, data bytea)"));
    return new JSONObject().put("table", attachTableName(tableName)).put("keyField", ATTACHMENT_KEY_FIELD);
  }

  @Override
  public void disableAttachments(String gpServerUrl, String header, String token, String sharingServerTokenKey,
      boolean isPortal, String tid, String database, String tableName) throws SQLException {
    execute(tid, database, List.of("DROP TABLE " + quote(attachTableName(tableName))));
  }

  /**
   * PostgreSQL keeps no domains.
   */
  @Override
  public void updateDomains(String gpServerUrl, String header, String token, String sharingServerTokenKey,
      boolean isPortal, String tid, String database, JSONArray domains, JSONArray qualifiedDomains) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void deleteRelationshipClass(String gpServerUrl, String header, String token, String sharingServerTokenKey,
      boolean isPortal, String tid, String database, String tableName, JSONObject relationshipClass)
      throws SQLException {
    // The table comes from the relationship, and tableName goes unused.
    execute(tid, database, List.of("ALTER TABLE " + quote(relationshipClass.getString("table"))
        + " DROP COLUMN " + quote(relationshipClass.getString("keyField"))));
  }

  private static String attachTableName(String tableName) {
    return tableName + "_attach";
  }

  /**
   * Opens a connection per call with the datasource's configured user and password and runs the
   * statements in list order. The first failure throws and skips the rest, while statements
   * already run stay applied under JDBC's default auto-commit.
   */
  private static void execute(String tid, String database, List<String> statements) throws SQLException {
    try (Connection connection = Initializer.getAdminConnection(tid, database, null, null);
        Statement statement = connection.createStatement()) {
      for (String sql : statements) {
        statement.execute(sql);
      }
    }
  }
}
