/*
 * Keeps per-tenant service definitions, stored as JSON, in a Postgres table behind a shared
 * in-memory map. It also creates the repository tables and records a version row. Reads check the
 * map first and fall back to a prepared query, which writes what it loads back into the map.
 * Writes run as transactions on one connection with auto-commit off. They commit, or roll back and
 * rethrow, and then bring the map up to date. The map holds two kinds of entry per tenant: one
 * JSON object per service, and a sorted set of that tenant's service names. Every SQL text, column
 * name, map-key suffix and message comes from decodeString, which reads a table filled once by the
 * static initializer.
 */
package com.esri.sds.core.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance owns a single JDBC connection, so the mutating methods are synchronized on
 * it to keep their statements and commits from interleaving.
 */
public class PostgresServiceManager implements ServiceManager {

    /**
     * Loaded once in the static initializer, after the string table is ready; supplies the error
     * text thrown by the constructor.
     */
    private static ResourceBundle resourceBundle;

    /**
     * Placed between the tenant id and the service name to form the map key of a single service
     * definition.
     */
    public static final String DELIMITER = "";  // Parts separator
    public static final String DEFAULT_TID = "";
    public static final String PORTAL_TID = "";

    /**
     * The Postgres connection
     */
    private Connection connection;

    /**
     * The in-memory cache
     */
    private final Map cache;

    /**
     * Set only inside getInstance while holding the class lock.
     */
    private static PostgresServiceManager instance;

    /**
     * Filled by the static initializer with 38 still-encoded strings, indexed by the slot that
     * decodeString derives from its id argument.
     */
    private static final String[] encodedStrings;
    /**
     * Lazily filled copies of the decoded strings, so each slot is decoded at most once.
     */
    private static final String[] decodedStrings;

    /**
     * Seed per first character of an encoded string.
     */
    private static final int[] SEED_TABLE = {
        240, 238, 87, 91, 234, 61, 88, 192, 223, 205,
        86, 63, 70, 224, 15, 181, 18, 154, 222, 226,
        42, 89, 157, 229, 202, 199, 196, 22, 125, 11,
        231, 242, 218, 37, 104, 134, 65, 149, 236, 183,
        72, 250, 209, 189, 113, 111, 151, 64, 195, 169,
        93, 215, 118, 156, 147, 198, 206, 39, 197, 237,
        188, 55, 46, 207, 177, 53, 84, 146, 80, 241,
        33, 16, 116, 176, 184, 220, 121, 221, 136, 38,
        26, 28, 245, 68, 126, 13, 99, 82, 56, 8,
        76, 25, 0, 52, 193, 106, 21, 201, 140, 239,
        101, 179, 58, 173, 117, 103, 85, 69, 167, 30,
        10, 230, 191, 174, 129, 138, 105, 244, 243, 214,
        210, 186, 62, 233, 182, 119, 185, 110, 45, 66,
        97, 247, 98, 14, 50, 203, 133, 150, 29, 59,
        228, 208, 225, 17, 127, 187, 120, 83, 48, 130,
        123, 75, 152, 78, 255, 3, 108, 112, 36, 227,
        51, 180, 6, 160, 190, 253, 249, 235, 74, 248,
        216, 163, 23, 107, 164, 170, 251, 159, 143, 24,
        96, 1, 41, 204, 71, 79, 100, 172, 27, 175,
        109, 166, 141, 12, 254, 95, 31, 148, 54, 34,
        211, 217, 158, 2, 60, 161, 115, 145, 4, 77,
        131, 44, 20, 139, 47, 124, 43, 212, 40, 19,
        90, 171, 252, 155, 194, 165, 57, 168, 142, 81,
        35, 200, 94, 219, 132, 7, 122, 73, 213, 153,
        92, 114, 246, 128, 102, 135, 32, 144, 5, 49,
        9, 137, 232, 67, 162, 178
    };

    static {
        // Split the two embedded blocks into length-prefixed segments and decrypt each
        String[] strings = new String[38];
        // Each segment after the first is preceded by one character whose value gives the
        // segment's length. The first length in each block is fixed in code. position starts at -1
        // so that the increment at the top of the loop steps past a length prefix.
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int segmentLength = 'X';
        int position = -1;
        int key = 28;
        boolean secondBlock = false;
        while (true) {
            position++;
            // Decodes the current segment with this block's key and stores it in the next free
            // slot; count runs across both blocks.
            strings[count++] = decryptSegment(data.substring(position, position + segmentLength), key);
            position += segmentLength;
            // Characters are left after this segment, so the next one is read as the length of the
            // following segment.
            if (position < dataLength) {
                segmentLength = data.charAt(position);
                continue;
            }
            if (secondBlock) {
                break;
            }
            // The first block is used up, so the loop switches to the second block with its own
            // first length and key and starts again at -1. A second exhaustion ends the loop.
            secondBlock = true;
            data = "";
            dataLength = data.length();
            segmentLength = 11;
            position = -1;
            key = 97;
        }
        encodedStrings = strings;
        decodedStrings = new String[38];
        // This runs last because decodeString needs both string arrays assigned before it can
        // build the bundle name.
        resourceBundle = ResourceBundle.getBundle(decodeString(-18167, 31543));
    }

    /**
     * Loads the JDBC driver and opens a connection without auto-commit.
     */
    PostgresServiceManager(Properties props, Map cache) throws SQLException, IllegalAccessException, InstantiationException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException {
        try {
            // The driver class name and the JDBC URL are read from the given properties. The same
            // Properties object is then passed whole to DriverManager, so any credentials inside
            // it reach the driver.
            String driver = props.getProperty(decodeString(-18171, -919));
            String connectUrl = props.getProperty(decodeString(-18145, -20293));

            // Fails early with a bundle message when the driver name contains a certain marker and
            // no connection URL is set.
            if (driver.contains(decodeString(-18159, -13662)) && connectUrl == null) {
                throw new Error(resourceBundle.getString(decodeString(-18166, -5085)));
            }

            // Creating an instance of the driver class loads it and runs its registration before
            // DriverManager looks for a driver for the URL.
            Class.forName(driver).getDeclaredConstructor().newInstance();

            connection = DriverManager.getConnection(connectUrl, props);
            // Auto-commit is off, so each write stays pending until a method calls commit or
            // rollback.
            connection.setAutoCommit(false);

            this.cache = cache;
        } catch (SQLException ex) {
            throw wrapError(ex);
        }
    }

    /**
     * Only the first call builds the instance. Later calls return it and ignore their props and
     * cache arguments.
     */
    public static PostgresServiceManager getInstance(Properties props, Map cache) throws SQLException, IllegalAccessException, InstantiationException, ClassNotFoundException, InvocationTargetException, NoSuchMethodException {
        synchronized (PostgresServiceManager.class) {
            if (instance == null) {
                instance = new PostgresServiceManager(props, cache);
            }
        }
        return instance;
    }

    /**
     * Clear cache for tenant
     *
     * @param tid
     * @throws Exception
     */
    @Override
    public void clearCache(String tid) throws Exception {
        // A null tenant id, or one that equals a particular decoded value, is replaced by a fixed
        // decoded tenant id. Every public and private entry point applies the same mapping, so all
        // of them share cache keys and rows.
        if (tid == null || decodeString(-18172, -19815).equals(tid)) {
            tid = decodeString(-18176, -16294);
        }

        // Remove the tenant's services
        for (String serviceName : getServiceNames(tid)) {
            // getServiceNames may query the database and cache the name set first; that set entry
            // is then removed at the end of this method.
            cache.remove(tid + DELIMITER + serviceName);
        }

        // Remove the tenant's service names
        cache.remove(tid + decodeString(-18169, 12325));
    }

    /**
     * Clear cache for tenant's service
     *
     * @param tid
     * @param serviceName
     * @throws Exception
     */
    @Override
    public void clearServiceCache(String tid, String serviceName) throws Exception {
        if (tid == null || decodeString(-18121, 541).equals(tid)) {
            tid = decodeString(-18122, 15556);
        }

        // Remove tenant's service name
        TreeSet<String> serviceNames = new TreeSet<>(getServiceNames(tid));
        // Works on a copy of the cached set, so a set that another caller already holds is never
        // changed in place. The copy is then either dropped or written back.
        serviceNames.remove(serviceName);
        // When the last name goes, the tenant's name-set entry is dropped rather than stored as an
        // empty set.
        if (serviceNames.isEmpty()) {
            // Remove services
            cache.remove(tid + decodeString(-18168, -16308));
        } else {
            cache.put(tid + decodeString(-18169, 12325), serviceNames);
        }

        // Remove tenant's service
        cache.remove(tid + DELIMITER + serviceName);
    }

    /**
     * Returns the cached name set for the tenant, or loads it from the table; loadServiceNames
     * puts the loaded set into the map.
     */
    private TreeSet<String> getServiceNames(String tid) throws Exception {
        if (tid == null || decodeString(-18172, -19815).equals(tid)) {
            tid = decodeString(-18176, -16294);
        }
        TreeSet<String> serviceNames = (TreeSet<String>) cache.get(tid + decodeString(-18169, 12325));
        if (serviceNames == null) {
            serviceNames = loadServiceNames(tid);
        }
        return serviceNames;
    }

    /**
     * Get all services for a tenant
     *
     * @param tid
     * @return the tenant's services or "{}" if empty
     * @throws Exception
     */
    @Override
    public JSONObject getServices(String tid) throws Exception {
        if (tid == null || decodeString(-18172, -19815).equals(tid)) {
            tid = decodeString(-18176, -16294);
        }
        // Builds one JSON object keyed by service name. org.json drops a key whose value is null,
        // so a name with no row left is left out.
        TreeSet<String> serviceNames = getServiceNames(tid);
        JSONObject services = new JSONObject();
        for (String serviceName : serviceNames) {
            JSONObject service = getService(tid, serviceName);
            services.put(serviceName, service);
        }
        return services;
    }

    /**
     * Get service
     *
     * @param tid
     * @param serviceName
     * @return the service or null if service not found
     * @throws Exception
     */
    @Override
    public JSONObject getService(String tid, String serviceName) throws Exception {
        if (tid == null || decodeString(-18172, -19815).equals(tid)) {
            tid = decodeString(-18176, -16294);
        }
        // Checks without a lock first. On a miss it checks again while holding the map's lock, so
        // two threads missing at once issue only one query.
        JSONObject service = (JSONObject) cache.get(tid + DELIMITER + serviceName);
        if (service == null) {
            synchronized (cache) {
                service = (JSONObject) cache.get(tid + DELIMITER + serviceName);
                if (service == null) {
                    // Returns null when no row matches. Nothing is cached in that case, so every
                    // later miss queries the table again.
                    service = loadService(tid, serviceName);
                }
            }
        }
        return service;
    }

    /**
     * Copies the stream in 16 KB chunks until read returns -1, then decodes the bytes with a
     * charset named by a decoded string. The stream is not closed here.
     */
    private static String readStreamToString(InputStream input) throws IOException {
        ByteArrayOutputStream dump = new ByteArrayOutputStream();
        int read;
        byte[] bytes = new byte[1024 * 16];
        while (-1 != (read = input.read(bytes, 0, bytes.length))) {
            dump.write(bytes, 0, read);
        }
        dump.flush();

        byte[] result = dump.toByteArray();
        return new String(result, decodeString(-18157, -11263));
    }

    /**
     * Read the service JSON from the query result.
     *
     * @param result the query result.
     * @return the service JSON.
     * @throws org.json.JSONException
     * @throws java.sql.SQLException
     * @throws java.io.IOException
     */
    private JSONObject readServiceResult(ResultSet result) throws JSONException, SQLException, IOException {
        // The definition is stored as bytes in a column named by a decoded string and is parsed as
        // one JSON object.
        InputStream is = result.getBinaryStream(decodeString(-18128, -13735));
        String json = readStreamToString(is);
        return new JSONObject(json);
    }

    private JSONObject loadService(String tid, String serviceName) throws Exception {
        if (tid == null || decodeString(-18172, -19815).equals(tid)) {
            tid = decodeString(-18176, -16294);
        }
        // Service definition to return
        JSONObject serviceDef = null;
        PreparedStatement select = null;
        try {
            String selectStatement = decodeString(-18156, -20533);
            // The query takes tenant id then service name as parameters 1 and 2. Only the first
            // matching row is read.
            select = connection.prepareStatement(selectStatement);
            select.setString(1, tid);
            select.setString(2, serviceName);
            ResultSet result = select.executeQuery();
            // Read the first record if any
            if (result.next()) {
                // Read the service definition
                serviceDef = readServiceResult(result);
                // Cache the result by tenant-service
                cache.put(tid + DELIMITER + serviceName, serviceDef);
                // Cache the service name by tenant
                TreeSet<String> serviceNames = new TreeSet<>(getServiceNames(tid));
                serviceNames.add(serviceName);
                cache.put(tid + decodeString(-18169, 12325), serviceNames);
            }
            result.close();
        } finally {
            if (select != null) {
                select.close();
            }
        }
        return serviceDef;
    }

    private TreeSet<String> loadServiceNames(String tid) throws Exception {
        if (tid == null || decodeString(-18172, -19815).equals(tid)) {
            tid = decodeString(-18176, -16294);
        }
        // The set is cached even when no rows come back. A tenant with no services is then not
        // queried again until its cache is cleared.
        TreeSet<String> serviceNames = new TreeSet<>();

        PreparedStatement select = null;
        try {
            String selectStatement = decodeString(-18146, 8480);
            select = connection.prepareStatement(selectStatement);
            select.setString(1, tid);
            ResultSet result = select.executeQuery();
            while (result.next()) {
                // TreeSet keeps the names sorted and drops duplicate rows, so getServices lists
                // each service once, in name order.
                serviceNames.add(result.getString(1));
            }
            // Cache the service names by tenant
            cache.put(tid + decodeString(-18169, 12325), serviceNames);
            result.close();
        } finally {
            if (select != null) {
                select.close();
            }
        }
        return serviceNames;
    }

    /**
     * Inserts a service row.
     *
     * @param tid
     * @param serviceName
     * @param serviceDefinition
     * @throws Exception
     */
    private void storeServiceRow(String tid, String serviceName, JSONObject serviceDefinition) throws Exception {
        if (tid == null || decodeString(-18172, -19815).equals(tid)) {
            tid = decodeString(-18176, -16294);
        }
        PreparedStatement stmt = null;
        try {
            // Binds tenant id, name and the definition as parameters 1 to 3. Nothing is committed
            // here; the caller commits or rolls back.
            String insertStatement = decodeString(-18153, 15145);
            stmt = connection.prepareStatement(insertStatement);
            stmt.setString(1, tid);
            stmt.setString(2, serviceName);
            byte[] serviceBytes = serviceDefinition.toString().getBytes(StandardCharsets.UTF_8);
            // The length passed is the UTF-8 byte count, not the number of characters in the JSON
            // text.
            stmt.setBinaryStream(3, new ByteArrayInputStream(serviceBytes), serviceBytes.length);
            stmt.executeUpdate();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * The service name is read from a nested object inside the definition; a missing object or
     * field throws before any row is written.
     */
    @Override
    public synchronized void storeService(String tid, JSONObject service) throws Exception {
        if (tid == null || decodeString(-18172, -19815).equals(tid)) {
            tid = decodeString(-18176, -16294);
        }
        try {
            // Insert the service
            String serviceName = service.getJSONObject(decodeString(-18163, -5010)).getString(decodeString(-18162, 9408));
            storeServiceRow(tid, serviceName, service);
            // The map is changed only after commit succeeds. If the insert or commit fails, the
            // rollback leaves both table and map as they were.
            connection.commit(); // Commit the transaction

            // Cache the stored service
            cache.put(tid + DELIMITER + serviceName, service);
            TreeSet<String> serviceNames = new TreeSet<>(getServiceNames(tid));
            serviceNames.add(serviceName);
            cache.put(tid + decodeString(-18169, 12325), serviceNames);
        } catch (Exception ex) {
            connection.rollback(); // Roll back any change since the last commit
            throw ex;
        }
    }

    /**
     * Caches a service without storing it in the database.
     *
     * @param tid
     * @param service
     * @throws Exception
     */
    public synchronized void cacheService(String tid, JSONObject service) throws Exception {
        // Updates only the map, so the entry lasts until cleared and is never written to the
        // table.
        if (tid == null || decodeString(-18172, -19815).equals(tid)) {
            tid = decodeString(-18176, -16294);
        }
        try {
            // Get the service name
            String serviceName = service.getJSONObject(decodeString(-18163, -5010)).getString(decodeString(-18162, 9408));
            // Cache the service
            cache.put(tid + DELIMITER + serviceName, service);
            TreeSet<String> serviceNames = new TreeSet<>(getServiceNames(tid));
            serviceNames.add(serviceName);
            cache.put(tid + decodeString(-18169, 12325), serviceNames);
        } catch (Exception ex) {
            connection.rollback(); // roll back any changes we have made since the last commit
            throw ex;
        }
    }

    /**
     * Deletes a service row.
     *
     * @param tid
     * @param serviceName
     * @throws Exception
     */
    private void deleteServiceRow(String tid, String serviceName) throws Exception {
        if (tid == null || decodeString(-18172, -19815).equals(tid)) {
            tid = decodeString(-18176, -16294);
        }
        PreparedStatement select = null;
        try {
            String selectStatement = decodeString(-18152, 18036);
            select = connection.prepareStatement(selectStatement);
            select.setString(1, tid);
            select.setString(2, serviceName);
            select.executeUpdate();
        } finally {
            if (select != null) {
                select.close();
            }
        }
    }

    /**
     * Deletes a service
     *
     * @param tid (in)
     * @param serviceName (in)
     * @throws java.lang.Exception
     */
    @Override
    public synchronized void deleteService(String tid, String serviceName) throws Exception {
        if (tid == null || decodeString(-18172, -19815).equals(tid)) {
            tid = decodeString(-18176, -16294);
        }
        try {
            // Clear cache for tenant's service.
            clearServiceCache(tid, serviceName);

            // Delete service row.
            deleteServiceRow(tid, serviceName);
            connection.commit(); // Commit the transaction
        } catch (Exception ex) {
            connection.rollback(); // Roll back any changes
            throw ex;
        }
    }

    /**
     * Deletes all tenant's services
     *
     * @param tid
     * @throws Exception
     */
    @Override
    public synchronized void deleteServices(String tid) throws Exception {
        if (tid == null || decodeString(-18172, -19815).equals(tid)) {
            tid = decodeString(-18176, -16294);
        }
        PreparedStatement delete = null;
        try {
            // Clear cache for tenant
            clearCache(tid);

            // Delete tenant's services
            String deleteStatement = decodeString(-18154, 14822);
            delete = connection.prepareStatement(deleteStatement);
            delete.setString(1, tid);

            delete.executeUpdate();

            connection.commit(); // Commit the transaction
        } catch (Exception ex) {
            connection.rollback(); // Roll back any change since the last commit
            throw ex;
        } finally {
            if (delete != null) {
                delete.close();
            }
        }
    }

    /**
     * Update service row.
     *
     * @param tid
     * @param service
     * @throws Exception
     */
    public synchronized void updateService(String tid, JSONObject service) throws Exception {
        // The parameter order differs from insert: the definition bytes come first, then tenant id
        // and service name for the row match.
        if (tid == null || decodeString(-18172, -19815).equals(tid)) {
            tid = decodeString(-18176, -16294);
        }
        PreparedStatement update = null;
        try {
            String updateStatement = decodeString(-18175, 32413);
            update = connection.prepareStatement(updateStatement);

            byte[] serviceBytes = service.toString().getBytes(StandardCharsets.UTF_8);
            update.setBinaryStream(1, new ByteArrayInputStream(serviceBytes), serviceBytes.length);
            update.setString(2, tid);
            String serviceName = service.getJSONObject(decodeString(-18155, 15027)).getString(decodeString(-18150, -21810));
            update.setString(3, serviceName);

            update.executeUpdate();

            // Only the service entry is replaced after commit. The tenant's name set is not
            // touched, since the name is taken from the same definition being written.
            connection.commit();
            // Cache the updated service
            cache.put(tid + DELIMITER + serviceName, service);
        } catch (Exception es) {
            connection.rollback();
            throw es;
        } finally {
            if (update != null) {
                update.close();
            }
        }
    }

    /**
     * Edit service.
     *
     * @param tid
     * @param serviceName
     * @param serviceDefinition
     * @throws Exception
     */
    @Override
    public synchronized void editService(String tid, String serviceName, JSONObject serviceDefinition) throws Exception {
        if (tid == null || decodeString(-18172, -19815).equals(tid)) {
            tid = decodeString(-18176, -16294);
        }
        // storeService is entered again on the same monitor. Its commit covers both the pending
        // delete and the insert, and a failure there rolls back the delete as well.
        try {
            clearServiceCache(tid, serviceName);

            // delete the old row for this service
            deleteServiceRow(tid, serviceName);
            // store the service again
            storeService(tid, serviceDefinition);
            connection.commit(); // Commit the transaction
        } catch (Exception ex) {
            connection.rollback(); // Roll back any change since the last commit
            throw ex;
        }
    }

    /**
     * Returns its argument unchanged. The type parameter keeps the exact checked type, so throw
     * sites still declare only the original exceptions.
     */
    private static <T extends Throwable> T wrapError(T cause) {
        return cause;
    }

    /**
     * Returns true if the SDS repository table exists.
     *
     * @return
     * @throws Exception
     */
    @Override
    public boolean servicesRepositoryAvailable() throws Exception {
        // Asks the driver metadata for tables matching a decoded schema, name and table type. Any
        // one match counts as present, and try-with-resources closes the result set.
        try (ResultSet tables = connection.getMetaData().getTables(null, decodeString(-18161, 23242), decodeString(-18173, 14775), new String[]{decodeString(-18149, -15121)})) {
            return tables.next();
        }
    }

    @Override
    public boolean isCorrectServicesRepository(String version,
            String release,
            String servicePack,
            String build) throws Exception {
        // Returns true for any arguments, without querying the stored version row.
        return true;
    }

    /**
     * Create empty services repository.
     *
     * @throws Exception
     */
    @Override
    public void createEmptyServicesRepository() throws Exception {
        // The nine statements run as one batch under one commit. Postgres runs DDL inside
        // transactions, so a failure rolls back the whole batch.
        try (Statement stmt = connection.createStatement()) {
            stmt.addBatch(decodeString(-18151, 8352));
            stmt.addBatch(decodeString(-18123, 6435));
            stmt.addBatch(decodeString(-18174, 20998));
            stmt.addBatch(decodeString(-18124, -2388));
            stmt.addBatch(decodeString(-18165, 23302));
            stmt.addBatch(decodeString(-18158, -5545));
            stmt.addBatch(decodeString(-18170, 21538));
            stmt.addBatch(decodeString(-18127, 14466));
            stmt.addBatch(decodeString(-18164, 2590));

            stmt.executeBatch();
            connection.commit();
        } catch (Exception e) {
            connection.rollback();
            throw e;
        }
    }

    /**
     * Store the SDS version in the repository.
     *
     * @param version
     * @param release
     * @param servicePack
     * @param build a String of the current build, or null if there is none
     * @throws Exception
     */
    @Override
    public void storeSDSVersion(String version, String release, String servicePack, String build) throws Exception {
        PreparedStatement ps = null;
        try {
            String ddl = decodeString(-18160, -7427);
            ps = connection.prepareStatement(ddl);
            ps.setString(1, version);
            ps.setString(2, release);
            ps.setString(3, servicePack);
            // A null build is bound as SQL NULL with an explicit VARCHAR type so the driver knows
            // the parameter's type.
            if (build == null) {
                ps.setNull(4, Types.VARCHAR);
            } else {
                ps.setString(4, build);
            }
            ps.executeUpdate();
            connection.commit();
        } catch (Exception ex) {
            connection.rollback(); // roll back any changes since the last commit
            throw ex;
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
    }

    /**
     * Every datasource and licensing method here throws UnsupportedOperationException with a
     * decoded message; getDatasource uses a different message slot from the rest.
     */
    public void createDatasourceMapping(String serverName, String databaseName, String userName, String datasourceName) throws Exception {
        throw new UnsupportedOperationException(decodeString(-18147, -22738));
    }

    public int deleteDatasourceMapping(String serverName, String databaseName, String userName) throws Exception {
        throw new UnsupportedOperationException(decodeString(-18147, -22738));
    }

    public String getDatasource(String serverName, String databaseName, String userName) throws Exception {
        throw new UnsupportedOperationException(decodeString(-18148, -14636));
    }

    public JSONArray getDatasourceMappings() throws Exception {
        throw new UnsupportedOperationException(decodeString(-18147, -22738));
    }

    public LicensedServer storeLicensedServer(String keycodes) throws Exception {
        throw new UnsupportedOperationException(decodeString(-18147, -22738));
    }

    public LicensedServer getLicensedServer() throws Exception {
        throw new UnsupportedOperationException(decodeString(-18147, -22738));
    }

    public LicensedServer.EsriServerLicenseEdition getEsriServerLicenseEdition() throws Exception {
        throw new UnsupportedOperationException(decodeString(-18147, -22738));
    }

    @Override
    public void close() throws Exception {
        try {
            if (connection != null) {
                // Under JDBC, turning auto-commit back on while a transaction is open commits it,
                // so pending work is committed before the connection closes.
                connection.setAutoCommit(true);
                connection.close();
            }
        } catch (Exception ex) {
            throw wrapError(ex);
        }
    }

    /**
     * XORs every character of a segment with the key and a repeating 7-value mask.
     */
    private static String decryptSegment(String segment, int key) {
        // The do-while runs its body before testing the length, so a segment must have at least
        // one character.
        char[] chars = segment.toCharArray();
        int i = 0;
        do {
            int mask;
            // Character i is XORed with the key combined with mask i mod 7. For example, position
            // 9 uses the mask for case 2, the same as position 2.
            switch (i % 7) {
                case 0:
                    mask = 85;
                    break;
                case 1:
                    mask = 71;
                    break;
                case 2:
                    mask = 109;
                    break;
                case 3:
                    mask = 101;
                    break;
                case 4:
                    mask = 24;
                    break;
                case 5:
                    mask = 48;
                    break;
                default:
                    mask = 100;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
            i++;
        } while (i < chars.length);
        // The decoded text is interned, so equal strings from different slots share one instance.
        return new String(chars).intern();
    }

    /**
     * Decodes and caches the string at the slot selected by the id.
     */
    private static String decodeString(int id, int key) {
        // Turns the id into a slot number from its low 16 bits; the result must fall in 0..37 or
        // the array lookup throws.
        int index = (id ^ 0xffffb914) & 0xffff;
        if (decodedStrings[index] == null) {
            char[] chars = encodedStrings[index].toCharArray();
            // The first encoded character, cut to one byte, picks a seed. The seed is taken from
            // both bytes of the key, with results wrapped into 0..255.
            int seed = SEED_TABLE[chars[0] & 0xff];
            // For a key whose low byte is 52 and a seed of 60, 52 - 60 = -8, which wraps to 248.
            // The high byte gives the odd-position key the same way.
            int evenKey = (key & 0xff) - seed;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((key & 0xffff) >>> 8) - seed;
            if (oddKey < 0) {
                oddKey += 256;
            }
            // Even and odd positions each carry their own running key. After each XOR that key is
            // rotated right by 3 within 8 bits and mixed with the decoded character. Each step
            // depends on the one before, so the characters must be decoded in order.
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }
            // The result is cached in the slot. The check and store are not locked, so two threads
            // may both decode a slot, but they arrive at equal strings.
            decodedStrings[index] = new String(chars).intern();
        }
        return decodedStrings[index];
    }
}
