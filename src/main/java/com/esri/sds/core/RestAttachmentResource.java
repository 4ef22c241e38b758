/*
 * Fetches one attachment of a feature-service layer. It looks up the service for the tenant id,
 * requires the layer to have attachments enabled, opens that layer's database connection and picks
 * a spatial dialect from the database product name and version. It then hands the query to
 * QueryUtil. Error messages come from a resource bundle whose keys are set once in the static
 * initializer.
 */
package com.esri.sds.core;

import com.esri.sds.SpatialDialect;
import com.esri.sds.core.util.QueryUtil;
import com.esri.sds.core.util.Util;
import com.esri.sds.util.JavaSDSException;
import com.esri.sds.util.SDSErrorCodes;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.ResourceBundle;

import org.json.JSONObject;

public class RestAttachmentResource {
    private static ResourceBundle resourceBundle;
    /**
     * Index 0 holds the key for the attachments-disabled message, index 1 the key for the
     * unsupported-dialect message.
     */
    private static final String[] messageKeys;

    public RestAttachmentResource() {
    }

    public JSONObject describe(String tid, String featureServiceName, int layerId, String objectId, int attachmentId) throws Exception {
        Connection connection = null;

        try {
            JSONObject service = Initializer.getService(tid, featureServiceName);
            if (service == null) {
                // An unknown tenant and service pair fails before any connection is opened.
                throw new UnsupportedUriException();
            } else {
                JSONObject layer = Util.findLayer(service, layerId);
                if (!Util.hasAttachments(layer)) {
                    throw new JavaSDSException(SDSErrorCodes.ATTACHMENTS_NOT_ENABLED.getCode(), resourceBundle.getString(messageKeys[0]), null);
                } else {
                    // The connection is taken only after the layer checks pass; from here the
                    // finally block closes it on return or on any exception.
                    connection = Initializer.getConnection(tid, service, layerId);
                    DatabaseMetaData metaData = connection.getMetaData();
                    SpatialDialect spatialDialect = Util.getSpatialDialect(metaData.getDatabaseProductName(), metaData.getDatabaseProductVersion(), layer);
                    // A null dialect is reported as an unsupported table column error.
                    if (spatialDialect == null) {
                        throw new JavaSDSException(SDSErrorCodes.UNSUPPORTED_DATABASE_TABLE_COLUMN.getCode(), resourceBundle.getString(messageKeys[1]), null);
                    } else {
                        String attachTableName = Util.getAttachTableName(layer);
                        QueryUtil queryUtil = new QueryUtil();
                        return queryUtil.executeFetchAttachment(spatialDialect, connection, attachTableName, objectId, attachmentId);
                    }
                }
            }
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    static {
        // Runs once at class load; if the bundle is not found, getBundle throws and the class
        // fails to initialize.
        String[] keys = new String[2];
        keys[0] = decode("");
        keys[1] = decode("");
        messageKeys = keys;
        resourceBundle = ResourceBundle.getBundle(decode(""));
    }

    // XOR-decodes an obfuscated string literal with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every five characters, so index 7 uses the case-2 key; XOR with the
            // same key again restores the input.
            switch (i % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 29;
            }

            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }
}
