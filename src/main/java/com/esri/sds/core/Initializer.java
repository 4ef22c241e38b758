package com.esri.sds.core;

import com.esri.sds.PostgreSQLSpatialDialect;
import com.esri.sds.SpatialDialectProvider;
import com.esri.sds.core.util.MetadataUtil;
import com.esri.sds.core.util.Util;
import com.esri.sds.util.JavaSDSServiceLockedException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Keeps the services of each tenant (tid; null is the default tenant) and their locks, and opens
 * the connections to their datasources. A datasource's JDBC url, user and password are the system
 * properties datasource.NAME.url, datasource.NAME.user and datasource.NAME.password.
 */
public class Initializer {
  /**
   * Keyed by tenant. HashMap accepts the null key of the default tenant.
   */
  private static final Map<String, JSONObject> services = new HashMap<>();
  /**
   * Each entry is a (tid, serviceName) list. These lists compare by their elements, and a null tid
   * is allowed.
   */
  private static final Set<List<String>> locks = new HashSet<>();

  /**
   * @return the tenant's service definitions by name
   */
  public static synchronized JSONObject getServices(String tid) {
    // Any lookup, even a failed getService, creates an empty tenant.
    return services.computeIfAbsent(tid, t -> new JSONObject());
  }

  /**
   * @return the service's definition, or null when the tenant has no such service
   */
  public static synchronized JSONObject getService(String tid, String serviceName) {
    // Returns the stored object itself, so changes to it change the stored service.
    // AdminFeatureServiceResource deep-copies first for this reason.
    return getServices(tid).optJSONObject(serviceName);
  }

  public static synchronized void createFeatureService(String tid, JSONObject definition) {
    // Replaces any service of the same name.
    getServices(tid).put(Util.getServiceName(definition), definition);
  }

  public static synchronized void editService(String tid, String serviceName, JSONObject definition) {
    getServices(tid).put(serviceName, definition);
  }

  /**
   * @param keepData unused: the service's tables stay in any case
   */
  public static synchronized void deleteFeatureService(String tid, String serviceName, boolean keepData) {
    getServices(tid).remove(serviceName);
  }

  /**
   * Reads the fields of every service's layers again from their tables.
   */
  public static synchronized void refresh(String tid) throws Exception {
    JSONObject tenantServices = getServices(tid);
    // Holds the class lock through every database read, so all other synchronized calls wait until
    // it ends.
    for (String name : tenantServices.keySet()) {
      new MetadataUtil().collectMetadata(tid, tenantServices.getJSONObject(name));
    }
  }

  /**
   * @throws JavaSDSServiceLockedException when the tenant's service is locked already
   */
  public static synchronized void lockService(String tid, String serviceName) {
    // add returns false when the pair is present already.
    if (!locks.add(Arrays.asList(tid, serviceName))) {
      throw new JavaSDSServiceLockedException(serviceName);
    }
  }

  public static synchronized void unlockService(String tid, String serviceName) {
    // Unlocking a service that is not locked does nothing.
    locks.remove(Arrays.asList(tid, serviceName));
  }

  /**
   * Opens a connection to the datasource; a null user or password takes the datasource's setting.
   */
  public static Connection getAdminConnection(String tid, String datasourceName, String user, String password)
      throws SQLException {
    // Not synchronized, and tid takes no part. Only the datasource name picks the properties.
    String prefix = "datasource." + datasourceName + ".";
    return DriverManager.getConnection(System.getProperty(prefix + "url"),
        user != null ? user : System.getProperty(prefix + "user"),
        password != null ? password : System.getProperty(prefix + "password"));
  }

  /**
   * Opens a connection to the datasource of the service.
   */
  public static Connection getConnection(String tid, JSONObject service, int layerId) throws SQLException {
    // Every layer of a service shares the service's datasource, so layerId takes no part.
    return getAdminConnection(tid, Util.getDatasourceName(service), null, null);
  }

  /**
   * @return the provider for the database product, or null when none serves it
   */
  public static SpatialDialectProvider getSpatialDialectProvider(String productName, String productVersion,
      String geometryField) {
    // Only an exact product name match counts. The version and geometry field take no part, and
    // each call makes a new instance.
    return "PostgreSQL".equals(productName) ? new PostgreSQLSpatialDialect() : null;
  }

  public static SpatialDialectProvider getSpatialDialectProvider(Connection connection) throws SQLException {
    DatabaseMetaData metaData = connection.getMetaData();
    return getSpatialDialectProvider(metaData.getDatabaseProductName(), metaData.getDatabaseProductVersion(), null);
  }
}
