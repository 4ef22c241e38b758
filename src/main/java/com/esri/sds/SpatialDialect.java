package com.esri.sds;

import java.sql.Connection;
import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The schema work on a service's layers that differs between database products. The parameters
 * gpServerUrl, header, token, sharingServerTokenKey and isPortal are for a dialect that hands the
 * work to a remote server.
 */
public abstract class SpatialDialect {

  /**
   * @return the most rows a query of the table may page through, or -1 when the database keeps no
   * such limit
   */
  public abstract int getMaxResultWindow(Connection connection, String tableName) throws SQLException;

  /**
   * A dialect whose database keeps no window may throw UnsupportedOperationException.
   */
  public abstract void setMaxResultWindow(Connection connection, String tableName, int maxResultWindow)
      throws SQLException;

  /**
   * Adds the fields given as objects (name, type), under lower-cased names, and drops the fields
   * given as names.
   *
   * @return what the database made of the added fields, or null when it kept them as given
   */
  public abstract JSONObject addRemoveFields(String gpServerUrl, String header, String token,
      String sharingServerTokenKey, boolean isPortal, String operation, String tid, String database,
      String tableName, JSONArray relationshipTables, JSONArray fields) throws SQLException;

  /**
   * Creates the indexes given as objects (name, fields: a comma-separated list) and drops the
   * indexes given as names.
   */
  public abstract void addDeleteIndexes(String gpServerUrl, String header, String token,
      String sharingServerTokenKey, boolean isPortal, String operation, String tid, String database,
      String tableName, JSONArray indexes) throws SQLException;

  /**
   * Creates the table's attachment table.
   *
   * @return the attachment table's name (table) and key field (keyField)
   */
  public abstract JSONObject enableAttachments(String gpServerUrl, String header, String token,
      String sharingServerTokenKey, boolean isPortal, String tid, String database, String tableName)
      throws SQLException;

  /**
   * Drops the table's attachment table.
   */
  public abstract void disableAttachments(String gpServerUrl, String header, String token,
      String sharingServerTokenKey, boolean isPortal, String tid, String database, String tableName)
      throws SQLException;

  /**
   * A dialect whose database keeps no domains may throw UnsupportedOperationException.
   */
  public abstract void updateDomains(String gpServerUrl, String header, String token,
      String sharingServerTokenKey, boolean isPortal, String tid, String database, JSONArray domains,
      JSONArray qualifiedDomains) throws SQLException;

  /**
   * Drops the relationship's key column (keyField) from its table (table).
   */
  public abstract void deleteRelationshipClass(String gpServerUrl, String header, String token,
      String sharingServerTokenKey, boolean isPortal, String tid, String database, String tableName,
      JSONObject relationshipClass) throws SQLException;

  /**
   * @return the identifier in double quotes, as standard SQL quotes it
   */
  public String quote(String identifier) {
    // Embedded quotes are doubled, so a"b becomes "a""b". PostgreSQL keeps the case of a quoted
    // name, which is why callers lower-case names before quoting.
    return '"' + identifier.replace("\"", "\"\"") + '"';
  }
}
