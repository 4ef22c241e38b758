/*
 * Exercises the attachment and feature-layer resources against real tables in the "test"
 * datasource. Before each test, createService rebuilds a parcels table and enables attachments on
 * it through the PostgreSQL dialect. It then stores one three-byte attachment for object id 1 and
 * registers a two-layer service under a fixed tenant, and only layer 0 carries the attachment
 * definition. The tests describe that attachment and layer and try definition changes on the same
 * service, so each relies on this fresh setup.
 */
package com.esri.sds.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.sds.PostgreSQLSpatialDialect;
import com.esri.sds.core.util.Util;
import com.esri.sds.util.JavaSDSException;
import com.esri.sds.util.SDSErrorCodes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs against the datasource "test" that the build points at the local PostgreSQL.
 */
class ServiceResourcesTest {
  /**
   * Tenant id shared by service creation and every later lookup, so all tests see the service
   * built in createService.
   */
  private static final String TID = "resources";
  /**
   * Key the database generated for the one attachment row; tests describe it and also the next id,
   * which has no row.
   */
  private int attachmentId;

  @BeforeEach
  void createService() throws Exception {
    try (Connection connection = Initializer.getAdminConnection(null, "test", null, null);
        Statement statement = connection.createStatement()) {
      // The attachment table is dropped too, because the insert below needs enableAttachments to
      // have made it for this new table.
      statement.execute("DROP TABLE IF EXISTS rt_parcels_attach, rt_parcels");
      statement.execute("CREATE TABLE rt_parcels (objectid serial PRIMARY KEY, owner text)");
      JSONObject attachments = new PostgreSQLSpatialDialect()
          .enableAttachments(null, null, null, null, false, null, "test", "rt_parcels");
      // The attachment is tied to object id 1, which the describe calls pass as the string "1".
      PreparedStatement insert = connection.prepareStatement(
          "INSERT INTO rt_parcels_attach (rel_objectid, name, content_type, data) VALUES (1, 'plan.pdf', 'application/pdf', ?)",
          Statement.RETURN_GENERATED_KEYS);
      // Three bytes, which is why the described size is expected to be 3.
      insert.setBytes(1, new byte[] {1, 2, 3});
      insert.executeUpdate();
      // RETURN_GENERATED_KEYS lets the serial id be read back, and next() must run before getInt
      // can read the first key row.
      ResultSet keys = insert.getGeneratedKeys();
      keys.next();
      attachmentId = keys.getInt(1);
      // Layer 0 gets the definition returned by enableAttachments; layer 1 has no attachments key,
      // and the refusal test depends on that.
      Initializer.createFeatureService(TID, new JSONObject().put("name", "parcels").put("datasource", "test")
          .put("layers", new JSONArray()
              .put(new JSONObject().put("id", 0).put("name", "Parcels").put("table", "rt_parcels")
                  .put("attachments", attachments))
              .put(new JSONObject().put("id", 1).put("name", "Roads").put("table", "rt_roads"))));
    }
  }

  @Test
  void describeAnswersTheAttachment() throws Exception {
    JSONObject attachment = new RestAttachmentResource().describe(TID, "parcels", 0, "1", attachmentId);
    assertEquals(attachmentId, attachment.getInt("id"));
    assertEquals("plan.pdf", attachment.getString("name"));
    assertEquals("application/pdf", attachment.getString("contentType"));
    assertEquals(3, attachment.getInt("size"));
    // An id with no row gives null rather than an exception.
    assertNull(new RestAttachmentResource().describe(TID, "parcels", 0, "1", attachmentId + 1));
  }

  @Test
  void describeRefusesUnknownServicesAndLayersWithoutAttachments() {
    // An unknown service name fails as an unsupported URI, while a known layer without attachments
    // fails with ATTACHMENTS_NOT_ENABLED.
    assertThrows(UnsupportedUriException.class,
        () -> new RestAttachmentResource().describe(TID, "missing", 0, "1", attachmentId));
    JavaSDSException e = assertThrows(JavaSDSException.class,
        () -> new RestAttachmentResource().describe(TID, "parcels", 1, "1", attachmentId));
    assertEquals(SDSErrorCodes.ATTACHMENTS_NOT_ENABLED.getCode(), e.getCode());
  }

  @Test
  void describeLayerAnswersTheOutputDefinition() throws Exception {
    JSONObject layer = new AdminFeatureLayerResource().describeLayer(Initializer.getService(TID, "parcels"), 0);
    assertEquals("Parcels", layer.getString("name"));
    assertTrue(layer.getBoolean("hasAttachments"));
    // The described layer reports hasAttachments but does not expose its table name.
    assertFalse(layer.has("table"));
  }

  @Test
  void definitionChangesRefuseNamedKeysAndSaveAnEmptyDelta() throws Exception {
    AdminFeatureLayerResource resource = new AdminFeatureLayerResource();
    JSONObject service = Initializer.getService(TID, "parcels");
    JSONObject delta = new JSONObject().put("description", "x");
    // Add, update and delete all refuse a delta naming "description", each with
    // NOT_UPDATEABLE_FIELD.
    for (JavaSDSException e : new JavaSDSException[] {
        assertThrows(JavaSDSException.class,
            () -> resource.addToDefinition(null, null, null, null, false, TID, service, 0, delta, null)),
        assertThrows(JavaSDSException.class,
            () -> resource.updateDefinition(null, null, null, null, false, TID, service, 0, delta, null)),
        assertThrows(JavaSDSException.class,
            () -> resource.deleteFromDefinition(null, null, null, null, false, TID, service, 0, delta, null))}) {
      assertEquals(SDSErrorCodes.NOT_UPDATEABLE_FIELD.getCode(), e.getCode());
    }

    // An empty delta is accepted, and the re-fetched layer then lists the table's two columns in
    // its field infos, with owner typed as text.
    resource.addToDefinition(null, null, null, null, false, TID, service, 0, new JSONObject(), null);
    JSONObject fields = Util.getFieldInfos(Util.findLayer(Initializer.getService(TID, "parcels"), 0));
    assertEquals(2, fields.length());
    assertEquals("text", fields.getJSONObject("owner").getString("type"));
  }
}
