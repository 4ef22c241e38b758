/*
 * Stores service definitions as JSON documents in a relational database over JDBC, and keeps a
 * caller-supplied Map as a read-through cache. Reads check the Map first and fall back to prepared
 * queries, which put what they load back into the Map; a sorted set of all service names sits in
 * the same Map under one fixed key. Mutating methods lock on that Map, run their SQL on the single
 * shared connection (auto-commit is off), then commit. On failure they clear the cached entries
 * and roll back. Every SQL text, column name and cache key is held encoded and produced on demand
 * by decodeString. The class also handles version rows, datasource mappings and stored license
 * keycodes.
 */
package com.esri.sds.core.util;

import com.esri.sds.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApacheDerbyServiceManager implements ServiceManager {

  /**
   * Set once by getInstance; later calls return this object and ignore their arguments.
   */
  private static ApacheDerbyServiceManager instance;
  /**
   * Shared with the caller. It holds parsed service JSON keyed by service name, the sorted name
   * set under one fixed key, and license values.
   */
  private final Map cache;
  /**
   * One connection is used by every method, with auto-commit off from construction on, so each
   * write must be followed by commit or rollback.
   */
  private Connection connection;

  // XOR mask applied per character position while splitting the encoded blocks
  private static final int[] CHUNK_MASK = {25, 8, 114, 20, 123, 109, 115};

  // seed chosen by the first character of an encoded string
  private static final int[] SEED_TABLE = {
      227, 10, 29, 161, 100, 120, 155, 160, 178, 79,
      72, 57, 200, 55, 113, 189, 123, 119, 169, 95,
      175, 255, 2, 197, 1, 51, 212, 206, 162, 168,
      249, 24, 36, 65, 220, 99, 53, 103, 245, 182,
      28, 173, 0, 142, 130, 34, 247, 141, 205, 48,
      87, 196, 104, 8, 114, 228, 64, 5, 138, 81,
      243, 251, 125, 139, 112, 140, 47, 77, 239, 180,
      237, 177, 11, 71, 116, 170, 135, 156, 41, 93,
      16, 30, 126, 248, 195, 188, 165, 233, 214, 18,
      62, 207, 211, 192, 128, 131, 78, 80, 69, 54,
      158, 194, 73, 27, 122, 49, 96, 124, 183, 137,
      91, 148, 67, 246, 145, 174, 35, 222, 221, 56,
      204, 242, 159, 115, 23, 58, 43, 32, 15, 193,
      50, 241, 199, 88, 26, 218, 235, 61, 147, 108,
      21, 153, 132, 66, 201, 106, 6, 86, 90, 202,
      254, 118, 216, 238, 250, 3, 166, 38, 74, 149,
      127, 117, 45, 232, 208, 37, 133, 84, 76, 63,
      75, 240, 157, 12, 14, 19, 236, 171, 101, 176,
      105, 172, 134, 59, 190, 46, 186, 107, 92, 213,
      111, 210, 22, 215, 94, 231, 219, 253, 60, 217,
      110, 97, 20, 98, 146, 184, 150, 31, 89, 167,
      226, 229, 33, 152, 70, 185, 129, 144, 187, 4,
      109, 252, 223, 198, 143, 136, 44, 191, 209, 203,
      40, 7, 244, 163, 9, 102, 225, 52, 151, 25,
      13, 179, 39, 68, 164, 154, 181, 83, 230, 82,
      234, 85, 224, 42, 121, 17
  };

  private static final String[] encodedStrings;
  private static final String[] decodedStrings;

  static {
    // Both decodeBlock calls fill one 56-slot array, the second starting at the index returned by
    // the first; the matching decodedStrings slots start null and are filled lazily.
    String[] strings = new String[56];
    int count = decodeBlock("", '\u001e', 116, strings, 0);
    decodeBlock("", '<', 67, strings, count);
    encodedStrings = strings;
    decodedStrings = new String[56];
  }

  ApacheDerbyServiceManager(Properties connectionProps, Map cache) 
          throws SQLException, IllegalAccessException, InstantiationException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException {
    String connectionUrl;
    // A null driver property makes the contains call below throw NullPointerException before any
    // connection is opened.
    String driver = connectionProps.getProperty(decodeString(-21892, -32486));
    String datasourceName = connectionProps.getProperty(decodeString(-21901, -11956));
    // An embedded-style setup is chosen only when the driver name contains the decoded marker and
    // no datasource name is given; otherwise the datasource property is used directly as the JDBC
    // URL.
    if (driver.contains(decodeString(-21914, 446)) && datasourceName == null) {
      // Sets one system property to another's current value (an empty string if unset) plus a
      // fixed suffix, before the driver class is loaded and instantiated.
      System.setProperty(decodeString(-21940, -14815), System.getProperty(decodeString(-21915, -26229), "") + decodeString(-21932, -19857));
      Class.forName(driver).getDeclaredConstructor().newInstance();
      connectionUrl = decodeString(-21920, -3446);
      this.connection = DriverManager.getConnection(connectionUrl, connectionProps);
    } else {
      Class.forName(driver).getDeclaredConstructor().newInstance();
      this.connection = DriverManager.getConnection(datasourceName, connectionProps);
    }
    this.connection.setAutoCommit(false);
    this.cache = cache;
  }

  public static ApacheDerbyServiceManager getInstance(Properties props, Map cache) 
          throws SQLException, IllegalAccessException, InstantiationException, ClassNotFoundException, InvocationTargetException, NoSuchMethodException {
    // Locking on the class object ensures that two concurrent first calls still create only one
    // connection.
    synchronized (ApacheDerbyServiceManager.class) {
      if (instance == null) {
        instance = new ApacheDerbyServiceManager(props, cache);
      }
    }

    return instance;
  }

  @Override
  public void clearCache(String tid) throws Exception {
    // This may itself hit the database if the name set is not cached, so clearing can fail with an
    // SQLException.
    TreeSet<String> serviceNames = getServiceNames();
    for (String serviceName : serviceNames) {
      cache.remove(serviceName);
    }
    cache.remove(decodeString(-21907, 18154));
  }

  @Override
  public void clearServiceCache(String tid, String serviceName) throws Exception {
    // Per-service clearing is not offered; callers must use clearCache, which drops every service
    // entry.
    throw new UnsupportedOperationException(decodeString(-21893, 9009));
  }

  private TreeSet<String> getServiceNames() throws Exception {
    // The cast is unchecked: whatever the caller's Map holds under this key must be a TreeSet of
    // strings.
    TreeSet<String> serviceNames = (TreeSet<String>) cache.get(decodeString(-21937, 9411));
    if (serviceNames == null) {
      // loadServiceNames caches the set it builds, so only the first call after a clear queries
      // the table.
      serviceNames = loadServiceNames();
    }

    return serviceNames;
  }

  @Override
  public JSONObject getServices(String tid) throws Exception {
    TreeSet<String> serviceNames = getServiceNames();
    JSONObject services = new JSONObject();
    for (String serviceName : serviceNames) {
      // Each entry goes through getService, so services missing from the cache are loaded one
      // query at a time.
      services.put(serviceName, getService(tid, serviceName));
    }

    return services;
  }

  @Override
  public JSONObject getService(String tid, String serviceName) throws Exception {
    JSONObject service = (JSONObject) cache.get(serviceName);
    if (service == null) {
      // Returns null when no row matches, and nothing is cached in that case.
      service = loadService(serviceName);
    }

    return service;
  }

  private JSONObject readService(ResultSet rs) throws JSONException, SQLException, IOException {
    InputStream is = rs.getBinaryStream(decodeString(-21947, 21528));
    // The binary column is read as text and parsed, so a row whose bytes are not valid JSON raises
    // JSONException.
    return new JSONObject(Util.readStringFromInputStream(is));
  }

  private JSONObject loadService(String serviceName) throws Exception {
    JSONObject serviceData = null;
    PreparedStatement ps = null;

    try {
      String query = decodeString(-21942, -4566);
      ps = this.connection.prepareStatement(query);
      ps.setString(1, serviceName);
      ResultSet rs = ps.executeQuery();
      if (rs.next()) {
        serviceData = readService(rs);
        this.cache.put(serviceName, serviceData);

        // The cached set is copied before adding, so a set already returned to other callers is
        // never changed in place.
        TreeSet<String> serviceNames = new TreeSet<>(getServiceNames());
        serviceNames.add(serviceName);
        this.cache.put(decodeString(-21937, 9411), serviceNames);
      }

      rs.close();
    } finally {
      if (ps != null) {
        ps.close();
      }
    }

    return serviceData;
  }

  private TreeSet<String> loadServiceNames() throws Exception {
    TreeSet<String> serviceNames = new TreeSet<>();
    PreparedStatement ps = null;

    try {
      String query = decodeString(-21910, -6298);
      ps = this.connection.prepareStatement(query);
      ResultSet rs = ps.executeQuery();

      while (rs.next()) {
        // The TreeSet keeps names sorted and drops duplicates from the first column.
        serviceNames.add(rs.getString(1));
      }
      this.cache.put(decodeString(-21937, 9411), serviceNames);
      rs.close();
    } finally {
      if (ps != null) {
        ps.close();
      }
    }
    return serviceNames;
  }

  private void insertService(JSONObject service) throws Exception {
    String storeServiceSQL = decodeString(-21930, 3799);
    // The definition must contain this nested object and its name string, or
    // getJSONObject/getString throw before any SQL runs.
    JSONObject serviceCharacteristics = service.getJSONObject(decodeString(-21950, 17620));
    try (PreparedStatement ps = this.connection.prepareStatement(storeServiceSQL)) {
      ps.setString(1, serviceCharacteristics.getString(decodeString(-21945, -14207)));
      // getBytes uses the platform default charset, so the stored bytes depend on the JVM's
      // encoding setting.
      byte[] serviceAsString = service.toString().getBytes();
      ps.setBinaryStream(2, new ByteArrayInputStream(serviceAsString), serviceAsString.length);

      ps.executeUpdate();
    }

    // The cache is updated only after executeUpdate succeeds, but before the caller commits, so a
    // failed commit relies on storeService's clearCache to discard it.
    this.cache.put(serviceCharacteristics.getString(decodeString(-21899, -2281)), service);
    TreeSet<String> serviceNames = new TreeSet<>(getServiceNames());
    serviceNames.add(serviceCharacteristics.getString(decodeString(-21899, -2281)));
    this.cache.put(decodeString(-21937, 9411), serviceNames);
  }

  @Override
  public void storeService(String tid, JSONObject service) throws Exception {
    // Locking the shared Map serializes writers that use the same cache object, so the commit or
    // rollback applies only to this caller's statements.
    synchronized (cache) {
      try {
        insertService(service);
        this.connection.commit();
      } catch (Exception e) {
        // The cache is cleared before rollback so that no entry written by insertService survives
        // a failed transaction.
        clearCache(tid);
        this.connection.rollback();
        throw e;
      }
    }
  }

  public void cacheService(String tid, JSONObject service) throws Exception {
  }

  private void removeService(String serviceName) throws Exception {
    PreparedStatement ps = null;

    try {
      String query = decodeString(-21944, 16510);
      ps = this.connection.prepareStatement(query);
      ps.setString(1, serviceName);
      ps.executeUpdate();
      // Copy-on-write again; an empty result removes the key so the next read reloads from the
      // table.
      TreeSet<String> serviceNames = new TreeSet<>(getServiceNames());
      serviceNames.remove(serviceName);
      if (serviceNames.isEmpty()) {
        this.cache.remove(decodeString(-21937, 9411));
      } else {
        this.cache.put(decodeString(-21937, 9411), serviceNames);
      }
      this.cache.remove(serviceName);
    } finally {
      if (ps != null) {
        ps.close();
      }
    }
  }

  @Override
  public void deleteService(String tid, String serviceName) throws Exception {
    synchronized (cache) {
      try {
        // If the delete or commit fails, rollback restores the row and the cleared cache is
        // rebuilt from the table on the next read.
        removeService(serviceName);
        this.connection.commit();
      } catch (Exception e) {
        clearCache(tid);
        this.connection.rollback();
        throw e;
      }
    }
  }

  @Override
  public void deleteServices(String tid) throws Exception {
    PreparedStatement ps = null;
    synchronized (cache) {
      try {
        String query = decodeString(-21946, -4498);
        ps = this.connection.prepareStatement(query);
        // The names come from the cache or the table. An empty set runs no delete and just
        // commits.
        for (String serviceName : this.getServiceNames()) {
          this.cache.remove(serviceName);
          ps.setString(1, serviceName);
          ps.executeUpdate();
        }
        // Removing the name-set key means the next getServiceNames call queries the now-empty
        // table.
        this.cache.remove(decodeString(-21937, 9411));
        this.connection.commit();
      } catch (Exception e) {
        clearCache(tid);
        this.connection.rollback();
        throw e;
      } finally {
        if (ps != null) {
          ps.close();
        }
      }
    }
  }

  public void updateService(String tid, JSONObject service) throws Exception {
    PreparedStatement ps = null;
    synchronized (cache) {
      try {
        String updateServiceSQL = decodeString(-21894, -12786);
        ps = this.connection.prepareStatement(updateServiceSQL);
        byte[] serviceAsString = service.toString().getBytes();
        // Parameter 1 is the new JSON body and parameter 2 the service name, the reverse of the
        // order in insertService.
        ps.setBinaryStream(1, new ByteArrayInputStream(serviceAsString), serviceAsString.length);

        JSONObject serviceCharacteristics = service.getJSONObject(decodeString(-21929, 3037));
        ps.setString(2, serviceCharacteristics.getString(decodeString(-21899, -2281)));
        ps.executeUpdate();

        // Only the service entry is replaced; the name set is not touched, so updating a name that
        // has no row changes no rows but still caches the object.
        this.cache.put(serviceCharacteristics.getString(decodeString(-21899, -2281)), service);
        this.connection.commit();
      } catch (Exception e) {
        clearCache(tid);
        this.connection.rollback();
        throw e;
      } finally {
        if (ps != null) {
          ps.close();
        }
      }
    }
  }

  @Override
  public void editService(String tid, String serviceName, JSONObject serviceDefinition) throws Exception {
    synchronized (cache) {
      try {
        // Delete and insert share one transaction. A failure in the insert rolls back the delete
        // too, so the old row stays. The new definition may carry a different name than
        // serviceName.
        removeService(serviceName);
        insertService(serviceDefinition);
        this.connection.commit();
      } catch (Exception e) {
        clearCache(tid);
        this.connection.rollback();
        throw e;
      }
    }
  }

  @Override
  public void createEmptyServicesRepository() throws Exception {
    try (Statement s = this.connection.createStatement()) {
      // The ten statements run as one batch and are committed together; any failure rolls back and
      // rethrows.
      s.addBatch(decodeString(-21933, 19806));
      s.addBatch(decodeString(-21938, -3508));
      s.addBatch(decodeString(-21919, -24229));
      s.addBatch(decodeString(-21908, -4348));
      s.addBatch(decodeString(-21935, 23863));
      s.addBatch(decodeString(-21931, 9394));
      s.addBatch(decodeString(-21905, -5241));
      s.addBatch(decodeString(-21891, -22883));
      s.addBatch(decodeString(-21917, 5375));
      s.addBatch(decodeString(-21916, -32745));
      s.executeBatch();
      this.connection.commit();
    } catch (Exception e) {
      this.connection.rollback();
      throw e;
    }
  }

  @Override
  public boolean servicesRepositoryAvailable() throws Exception {
    DatabaseMetaData meta = this.connection.getMetaData();
    // Returns true as soon as metadata lists at least one table that matches the decoded schema,
    // name pattern and table type.
    try (ResultSet rs = meta.getTables(null, decodeString(-21909, 32618), decodeString(-21934, 10263), new String[]{decodeString(-21903, -5393)})) {
      return rs.next();
    }
  }

  @Override
  public boolean isCorrectServicesRepository(String version, String release, String servicePack, String build) throws Exception {
    boolean correct = false;
    try (ResultSet rs = connection.getMetaData().getTables(
            null, decodeString(-21904, 23892), decodeString(-21943, -9482), new String[]{decodeString(-21939, -21519)});
            ResultSet rsVersionExists = rs) {
      if (rsVersionExists.next()) {
        StringBuilder query = new StringBuilder(decodeString(-21896, -3999));

        // The optional clauses are appended in a fixed order, so their placeholders follow version
        // and release.
        if (servicePack != null) {
          query.append(decodeString(-21913, -13624));
        }
        if (build != null) {
          query.append(decodeString(-21951, 30330));
        }

        try (PreparedStatement ps = connection.prepareStatement(query.toString())) {
          ps.setString(1, version);
          ps.setString(2, release);
          if (servicePack != null) {
            ps.setString(3, servicePack);
          }
          if (build != null) {
            // Example: servicePack null and build "7" puts build at index 3; with servicePack "2",
            // index 3 is the pack and build goes to 4.
            int paramIndex = servicePack == null ? 3 : 4;
            ps.setString(paramIndex, build);
          }

          try (ResultSet rsVersion = ps.executeQuery()) {
            correct = rsVersion.next();
          }
        }
      }
    }

    return correct;
  }

  @Override
  public void storeSDSVersion(String version, String release, String servicePack, String build) throws Exception {
    PreparedStatement ps = null;
    try {
      String query = decodeString(-21918, 20859);
      ps = this.connection.prepareStatement(query);
      ps.setString(1, version);
      ps.setString(2, release);
      if (servicePack == null) {
        // Null pack or build values are stored as SQL NULL of VARCHAR type rather than skipped, so
        // all four placeholders are always bound.
        ps.setNull(3, java.sql.Types.VARCHAR);
      } else {
        ps.setString(3, servicePack);
      }
      if (build == null) {
        ps.setNull(4, java.sql.Types.VARCHAR);
      } else {
        ps.setString(4, build);
      }
      ps.executeUpdate();
      this.connection.commit();
    } catch (Exception e) {
      this.connection.rollback();
      throw e;
    } finally {
      if (ps != null) {
        ps.close();
      }
    }
  }

  public void createDatasourceMapping(String serverName, String databaseName, String userName, String datasourceName) throws Exception {
    PreparedStatement ps = null;
    try {
      String dsMappingSql = decodeString(-21912, 9326);
      ps = this.connection.prepareStatement(dsMappingSql);
      ps.setString(1, serverName);
      ps.setString(2, databaseName);
      ps.setString(3,userName);
      ps.setString(4,datasourceName);
      ps.executeUpdate();
      this.connection.commit();
    } catch (Exception e) {
      this.connection.rollback();
      throw e;
    } finally {
      if (ps != null) {
        ps.close();
      }
    }
  }

  public int deleteDatasourceMapping(String serverName, String databaseName, String userName) throws Exception {
    PreparedStatement ps = null;
    try {
      String query = decodeString(-21889, -1483);
      ps = this.connection.prepareStatement(query);
      // Arguments are upper-cased before matching; a null argument throws NullPointerException
      // before the query runs.
      ps.setString(1, serverName.toUpperCase());
      ps.setString(2, databaseName.toUpperCase());
      ps.setString(3, userName.toUpperCase());
      // Returns the number of rows deleted, zero when no mapping matched, after committing.
      int n = ps.executeUpdate();
      this.connection.commit();
      return n;
    } catch (Exception e) {
      this.connection.rollback();
      throw e;
    } finally {
      if (ps != null) {
        ps.close();
      }
    }
  }

  public String getDatasource(String serverName, String databaseName, String userName) throws Exception {
    String datasourceJNDI = null;
    PreparedStatement ps = null;
    try {
      String query = decodeString(-21952, 17143);
      ps = this.connection.prepareStatement(query);
      ps.setString(1, serverName.toUpperCase());
      ps.setString(2, databaseName.toUpperCase());
      ps.setString(3, userName.toUpperCase());
      ResultSet rs = ps.executeQuery();
      // Only the first matching row's first column is used; with no match, null is returned.
      if (rs.next()) {
        datasourceJNDI = rs.getString(1);
      }
      rs.close();
    } finally {
      if (ps != null) {
        ps.close();
      }
    }

    return datasourceJNDI;
  }

  public JSONArray getDatasourceMappings() throws Exception {
    JSONArray mappings = new JSONArray();
    PreparedStatement ps = null;

    try {
      String query = decodeString(-21898, 14330);
      ps = this.connection.prepareStatement(query);
      ResultSet rs = ps.executeQuery();

      while (rs.next()) {
        JSONObject mapping = new JSONObject();
        // Each row becomes an object with four fixed keys, in the order of the query's columns.
        mapping.put(decodeString(-21941, -12860), rs.getString(1));
        mapping.put(decodeString(-21936, 17855), rs.getString(2));
        mapping.put(decodeString(-21900, 21394), rs.getString(3));
        mapping.put(decodeString(-21890, 25441), rs.getString(4));
        mappings.put(mapping);
      }
      rs.close();
    } finally {
      if (ps != null) {
        ps.close();
      }
    }

    return mappings;
  }

  public LicensedServer storeLicensedServer(String keycodes) throws Exception {
    LicensedServer ls;
    String savePublicKeyQuery = decodeString(-21902, -8795);
    try (PreparedStatement ps = this.connection.prepareStatement(savePublicKeyQuery);) {
      byte[] licenseAsBytes = keycodes.getBytes();
      ps.setBinaryStream(1, new ByteArrayInputStream(licenseAsBytes), licenseAsBytes.length);
      ps.executeUpdate();

      // The keycodes are parsed into a LicensedServer before anything is cached, so invalid
      // keycodes throw and the insert is rolled back.
      ls = new LicensedServer(keycodes, 101);
      this.cache.put(decodeString(-21906, -25207), keycodes);
      this.cache.put(decodeString(-21948, 32258), ls.getServerLicensedEdition());

      this.connection.commit();
    } catch (Exception exc) {
      this.connection.rollback();
      // A null tid is passed because clearCache does not read it.
      clearCache(null);
      throw exc;
    }

    return ls;
  }

  public LicensedServer getLicensedServer() throws Exception {
    LicensedServer ls = null;
    PreparedStatement ps = null;

    try {
      // A cached keycode skips the database and is re-parsed into a new LicensedServer on each
      // call.
      String publicKeycode = (String) this.cache.get(decodeString(-21949, -23770));
      if (publicKeycode == null) {
        String query = decodeString(-21897, 31713);
        ps = this.connection.prepareStatement(query);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          InputStream is = rs.getBinaryStream(1);
          // A row whose binary column is null leaves ls null, and nothing is cached.
          if (is != null) {
            publicKeycode = Util.readStringFromInputStream(is);
            ls = new LicensedServer(publicKeycode, 101);
            this.cache.put(decodeString(-21949, -23770), publicKeycode);
            this.cache.put(decodeString(-21911, 9194), ls.getServerLicensedEdition());
          }
        }
        rs.close();
        ps.close();
      } else {
        ls = new LicensedServer(publicKeycode, 101);
      }
    } finally {
      if (ps != null) {
        ps.close();
      }
    }

    return ls;
  }

  public LicensedServer.EsriServerLicenseEdition getEsriServerLicenseEdition() throws Exception {
    LicensedServer.EsriServerLicenseEdition licencedServerEdition = (LicensedServer.EsriServerLicenseEdition) cache.get(decodeString(-21911, 9194));

    if (licencedServerEdition == null) {
      // Reloads the license when the edition is not cached, which also repopulates the cache.
      licencedServerEdition = getLicensedServer().getServerLicensedEdition();
    }

    return licencedServerEdition;
  }
  
  @Override
  public void close() throws Exception {
    if (this.connection != null) {
      // Auto-commit is switched back on before closing so the connection is not closed with an
      // open transaction.
      this.connection.setAutoCommit(true);
      this.connection.close();
    }
    // A further DriverManager call with a fixed decoded URL follows the close; the connection it
    // returns is not kept.
    DriverManager.getConnection(decodeString(-21895, 18463));
  }

  // Splits a block of length-prefixed chunks into strings, undoing the positional XOR mask.
  private static int decodeBlock(String block, char firstLength, int key, String[] out, int index) {
    // Each chunk is prefixed by one char holding its length, except the first, whose length comes
    // from firstLength.
    int position = 0;
    int chunkLength = firstLength;
    while (true) {
      char[] chars = block.substring(position, position + chunkLength).toCharArray();
      int i = 0;
      do {
        // Character i is XORed with key XOR CHUNK_MASK[i % 7], so the mask repeats every seven
        // positions within a chunk and restarts at each new chunk.
        chars[i] = (char) (chars[i] ^ (key ^ CHUNK_MASK[i % 7]));
        i++;
      } while (i < chars.length);
      // Strings are interned and stored at consecutive indexes; the return value is the next free
      // index, used to append the second block.
      out[index++] = new String(chars).intern();
      position += chunkLength;
      if (position >= block.length()) {
        return index;
      }
      // The char after a chunk gives the next chunk's length; position then moves past it.
      chunkLength = block.charAt(position);
      position++;
    }
  }

  // Decodes the string selected by id with the given key and caches the result.
  private static String decodeString(int id, int key) {
    // The id is XORed with a fixed mask and cut to 16 bits to give the slot index; for example
    // -21892 is 0xFFFFAA7C, which yields 0x1C, slot 28.
    int index = (id ^ 0xffffaa60) & 0xffff;
    if (decodedStrings[index] == null) {
      char[] chars = encodedStrings[index].toCharArray();
      // The low byte of the first encoded character picks the seed that is subtracted from both
      // key bytes.
      int seed = SEED_TABLE[chars[0] & 0xff];
      int evenKey = (key & 0xff) - seed;
      // Subtraction is taken modulo 256; for example a key low byte of 10 with seed 200 gives
      // -190, wrapped to 66.
      if (evenKey < 0) {
        evenKey += 256;
      }
      int oddKey = ((key & 0xffff) >>> 8) - seed;
      if (oddKey < 0) {
        oddKey += 256;
      }
      for (int i = 0; i < chars.length; i++) {
        if (i % 2 == 0) {
          chars[i] = (char) (chars[i] ^ evenKey);
          // Each key rotates right by three bits within a byte and mixes in the just-decoded
          // character, so every output char depends on those before it at the same parity.
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
        } else {
          chars[i] = (char) (chars[i] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
        }
      }
      // The result is cached per slot, so later calls return it regardless of the key passed; the
      // check-then-set is not synchronized.
      decodedStrings[index] = new String(chars).intern();
    }
    return decodedStrings[index];
  }
}
