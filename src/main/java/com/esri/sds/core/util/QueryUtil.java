package com.esri.sds.core.util;

import com.esri.sds.SpatialDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONObject;

public class QueryUtil {
  /**
   * Reads one attachment of a feature from an attachment table that the dialect's enableAttachments made.
   *
   * @return the attachment's id, name, contentType and size, or null when there is none
   */
  public JSONObject executeFetchAttachment(SpatialDialect dialect, Connection connection, String attachTableName,
      String objectId, int attachmentId) throws SQLException {
    // octet_length gives the stored size in bytes. Column names must match the table
    // enableAttachments made.
    String sql = "SELECT attachmentid, name, content_type, octet_length(data) FROM "
        + dialect.quote(attachTableName) + " WHERE attachmentid = ? AND rel_objectid = ?";
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      // Both ids must match, so another feature's attachment with the same id is never returned.
      statement.setInt(1, attachmentId);
      // A non-numeric objectId throws NumberFormatException.
      statement.setInt(2, Integer.parseInt(objectId));
      try (ResultSet rs = statement.executeQuery()) {
        if (!rs.next()) {
          return null;
        }
        return new JSONObject().put("id", rs.getInt(1)).put("name", rs.getString(2))
            .put("contentType", rs.getString(3)).put("size", rs.getInt(4));
      }
    }
  }
}
