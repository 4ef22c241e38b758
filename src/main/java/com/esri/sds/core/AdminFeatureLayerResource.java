/*
 * Administers one layer of a feature service whose definition is held as JSON. describeLayer
 * reports the layer with limits read through a database-specific SpatialDialect. The three edit
 * methods add, update or delete parts of the layer. Each edit method reparses the service JSON
 * into a private copy, finds the layer by id and opens a JDBC connection for it. It then chooses a
 * SpatialDialect from the database product name, version and geometry field, checks the delta's
 * keys against a fixed allowed set, and applies schema changes through the dialect. Finally it
 * stores the edited copy with Initializer.editService. Every key and message name comes from the
 * STRINGS table, which is filled once when the class loads.
 */
package com.esri.sds.core;

import com.esri.sds.SpatialDialect;
import com.esri.sds.core.util.MetadataUtil;
import com.esri.sds.core.util.Util;
import com.esri.sds.util.JavaSDSException;
import com.esri.sds.util.SDSErrorCodes;
import com.esri.sds.util.XSSPrevention;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The edit methods never write into the caller's service object. They edit a copy made by
 * reparsing its text, so an exception thrown before Initializer.editService leaves the stored
 * definition as it was. Calls the dialect has already made against the database are not undone by
 * this class.
 */
public class AdminFeatureLayerResource {

	/**
	 * Holds error message patterns, looked up by key and filled in with MessageFormat each time a
	 * JavaSDSException is built.
	 */
	private static ResourceBundle messageBundle;
	
	/**
	 * Holds JSON text templates that updateDefinition parses into fresh JSONObjects, so each use
	 * gets its own mutable object.
	 */
	private static ResourceBundle jsonBundle;

	AdminFeatureServiceResource serviceResource = new AdminFeatureServiceResource();

	static final String LEAD_STRING;

	/**
	 * Every key lookup in this class uses a fixed position in this table, and that position is the
	 * only link between a call site and its key. Inserting or reordering entries in the encoded
	 * array shifts every later lookup.
	 */
	private static final String[] STRINGS;

	// All string constants are kept masked and unmasked once when the class is loaded.
	static {
		LEAD_STRING = decode("");
		// Entry positions here must stay aligned with the indexes used throughout the methods
		// below.
		String[] encoded = new String[] {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "" };
		// The decoded array has the same length and order as the encoded one, so STRINGS[i] always
		// corresponds to encoded[i].
		STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			STRINGS[i] = decode(encoded[i]);
		}
		// The bundles are loaded after STRINGS is ready. If ResourceBundle.getBundle cannot find a
		// bundle, it throws MissingResourceException, and class initialization fails with
		// ExceptionInInitializerError.
		messageBundle = ResourceBundle.getBundle(decode(""));
		jsonBundle = ResourceBundle.getBundle(decode(""));
	}

	/**
	 * XORs each character with a mask picked by its position modulo 5, so the five masks repeat
	 * every five characters. XOR is its own inverse, so running decode on its own output gives
	 * back the input. Example: 'A' (65) at index 0 uses mask 32, and 65 ^ 32 = 97, which is 'a'.
	 * The same character at index 1 uses mask 27 instead. The result is interned, so equal decoded
	 * strings share one instance.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 32;
					break;
				case 1:
					mask = 27;
					break;
				case 2:
					mask = 9;
					break;
				case 3:
					mask = 72;
					break;
				default:
					mask = 55;
					break;
			}
			// The mask is below 128, so the XOR result always fits back into a char without loss.
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Returns a description of the layer with dialect-derived limits added. The JDBC connection
	 * exists only for the duration of this call.
	 */
	public JSONObject describeLayer(JSONObject serviceJson, int layerId) throws Exception {
		JSONObject layerJson = Util.findLayer(serviceJson, layerId);
		// The layer is reparsed before it is passed on, so getOutputLayerDefinition cannot alter
		// the layer object that still lives inside serviceJson.
		JSONObject describeLayerJson = Util.getOutputLayerDefinition(
				new JSONObject(layerJson.toString())); 
		Connection connection = null;
		try {
			connection = Initializer.getConnection(null, serviceJson, layerId);
			DatabaseMetaData metaData = connection.getMetaData();
			// The dialect depends on the connected database's product name and version as well as
			// on the layer's geometry field. Each method therefore needs the connection open
			// before it can pick a dialect.
			SpatialDialect dialect = Initializer.getSpatialDialectProvider(
					metaData.getDatabaseProductName(), 
					metaData.getDatabaseProductVersion(),
					Util.getGeometryField(layerJson)).getDialect();

			int maxResultWindow = dialect.getMaxResultWindow(connection, Util.getTableName(layerJson));
			try {
				// A window of -1 means the dialect has no value, and in that case the key is left
				// out of the output rather than written as -1.
				if(maxResultWindow != -1) {
					describeLayerJson.put(STRINGS[175], maxResultWindow);
				}
			} catch (Exception e) {
				throw e;
			}
			// Two max-record-count entries are filled by the same Util call, with different
			// selector strings as the only difference.
			describeLayerJson.put(STRINGS[176], 
					Util.getMaxRecordCount(dialect, 
							STRINGS[172], serviceJson, layerId));
			describeLayerJson.put(STRINGS[177], 
					Util.getMaxRecordCount(dialect, 
							STRINGS[174], serviceJson, layerId));
			// optInt falls back to 1 when the layer has no such entry or its value is not numeric.
			describeLayerJson.put(STRINGS[178], layerJson.optInt(STRINGS[173], 1));
		} finally {
			// The connection stays null if Initializer.getConnection throws, so it is closed only
			// when it was actually obtained.
			if (connection != null)
				connection.close();
		}
		return describeLayerJson;
	}

	/**
	 * Adds new fields and/or new indexes to a layer. It returns a JSON object with a success flag
	 * and, when the dialect reported field results, an array taken from those results. A null
	 * delta returns an empty object without opening a connection.
	 */
	public JSONObject addToDefinition(
			String gpServerUrl, 
			String header,
			String token, 
			String sharingServerTokenKey, 
			boolean isPortal,
			String tid,
			JSONObject service,
			int layerId,
			JSONObject layerDefDelta,
			String format) throws Exception {
		JSONObject resultJSON = new JSONObject();
		Connection connection = null;
		try {
			// The return happens inside the try block, so the finally block still runs, with a
			// null connection.
			if(layerDefDelta == null) {
				layerDefDelta = new JSONObject();
				return resultJSON;
			}
			JSONObject serviceDefinitionJSON = new JSONObject(service.toString());
			JSONObject layerJSON = Util.findLayer(serviceDefinitionJSON, layerId);
			JSONObject addResults = null;
			JSONObject domainNames = new JSONObject();
			connection = Initializer.getConnection(null, service, layerId);
			DatabaseMetaData metaData = connection.getMetaData();
			SpatialDialect dialect = Initializer.getSpatialDialectProvider(
					metaData.getDatabaseProductName(), 
					metaData.getDatabaseProductVersion(),
					Util.getGeometryField(layerJSON)).getDialect();
			// Only two delta keys are accepted. The loop below rejects any other key with
			// NOT_UPDATEABLE_FIELD before any field or index work begins.
			String[] allowedKeys = new String[] { STRINGS[24], STRINGS[33] };
			Set<String> allowedKeySet = new HashSet<String>();
			allowedKeySet.addAll(Arrays.asList(allowedKeys));
			Iterator<String> layerKeys = layerDefDelta.keys();
			while (layerKeys.hasNext()) {
				String layerKey = layerKeys.next();
				try {
					if (!allowedKeySet.contains(layerKey)) {
						throw new JavaSDSException(SDSErrorCodes.NOT_UPDATEABLE_FIELD.getCode(), MessageFormat.format(messageBundle.getString(STRINGS[25]), layerKey), null);
					}
				} catch (Exception e) {
					throw e;
				}
			}
			if(layerDefDelta.has(STRINGS[34])) {
				// The lock is held on the gpServerUrl object itself, so only callers that pass the
				// same String instance are serialized against each other.
				synchronized(gpServerUrl) {
					JSONObject existingFieldsJson = Util.getFieldInfos(layerJSON);
					JSONArray fieldsJsonArray = layerJSON.getJSONArray(STRINGS[52]);
					JSONArray layerDefFields = layerDefDelta.getJSONArray(STRINGS[9]);
					// Each requested field is checked in turn for a duplicate name, a reserved
					// name and a second global id. The first failure throws, and because
					// addRemoveFields runs only after this loop, no field reaches the database
					// when any check fails.
					for(int i = 0; i < layerDefFields.length(); i++) {
						JSONObject fieldJson = layerDefFields.getJSONObject(i);
						// The requested name is lowercased before the lookup, so whether it
						// matches depends on how the keys returned by getFieldInfos are cased.
						String fieldName = fieldJson.getString(STRINGS[22]).toLowerCase();
						try {
							if(existingFieldsJson.has(fieldName)) {
								throw new JavaSDSException(SDSErrorCodes.FIELD_ALREADY_EXISTS.getCode(), 
										MessageFormat.format(messageBundle.getString(STRINGS[54]), fieldName), null);
							}
						} catch (Exception e) {
							throw e;
						}
						try {
							if (Util.isReservedFieldNameInGdb(fieldName)) {
								throw new JavaSDSException(SDSErrorCodes.RESERVED_FIELD_NAME.getCode(), 
										MessageFormat.format(messageBundle.getString(STRINGS[26]), fieldName), null);
							}
						} catch (Exception e) {
							throw e;
						}
						try {
							// A field of this particular type may exist only once per layer. When
							// the layer has none yet, the new field's name is recorded in the
							// layer JSON.
							if(fieldJson.getString(STRINGS[5]).equals(STRINGS[7])){
								try {
									if(Util.getGlobalIdFieldName(layerJSON) !=  null) {
										throw new JavaSDSException(SDSErrorCodes.GLOBALID_FIELD_ALREADY_EXISTS.getCode(), 
												messageBundle.getString(STRINGS[31]), null);
									}
								} catch (Exception e) {
									throw e;
								}
								layerJSON.put(STRINGS[32], fieldJson.getString(STRINGS[41]));
							}
						} catch (Exception e) {
							throw e;
						}
						try {
							// When the field lacks an entry, or that entry is JSON null or an
							// empty string, a value copied from another entry of the same field is
							// put in.
							if(!fieldJson.has(STRINGS[48]) || 
									fieldJson.get(STRINGS[55]).equals(null) || 
											fieldJson.getString(STRINGS[46]).isEmpty()) {
								fieldJson.put(STRINGS[20], fieldJson.getString(STRINGS[49]));
							}
						} catch (Exception e) {
							throw e;
						}
						try {
							// For a field that carries domain details, the domain name is
							// qualified with a value from a service-level object and written back.
							// domainNames keeps a map back to the unqualified name so the returned
							// results can be relabelled below.
							if(fieldJson.has(STRINGS[21]) && !fieldJson.get(STRINGS[42]).equals(null)) {
								JSONObject codeValueDetailsJSON = fieldJson.getJSONObject(STRINGS[2]);
								String cvdListName = codeValueDetailsJSON.getString(STRINGS[57]);
								String qCvdListName = Util.getQualifiedDomainName(
										serviceDefinitionJSON.getJSONObject(STRINGS[45]).getString(
												STRINGS[39]), cvdListName);
								codeValueDetailsJSON.put(STRINGS[30], qCvdListName);
								domainNames.put(codeValueDetailsJSON.getString(STRINGS[36]), cvdListName);
							}
						} catch (Exception e) {
							throw e;
						}
					}
					String database = Util.getDatasourceName(service);
					String tableName = layerJSON.getJSONObject(STRINGS[14]).getString(STRINGS[13]);
					JSONArray relClasses = new JSONArray();
					JSONArray relationShipArray = serviceDefinitionJSON.getJSONArray(STRINGS[53]);
					// Relationship ids are stored as strings and parsed here, so a non-integer id
					// throws NumberFormatException. relClasses holds the table name for each id at
					// the same position.
					for(int j=0; j< relationShipArray.length(); j++){
						relClasses.put(j,Util.getRelationshipTableName(serviceDefinitionJSON, Integer.parseInt(relationShipArray.getString(j))));
					}
					// The dialect performs the actual schema change. A null result sends the code
					// to the branch that appends the requested fields unchanged.
					addResults = dialect.addRemoveFields(gpServerUrl, header, token, sharingServerTokenKey, 
							isPortal, STRINGS[1], tid, database, tableName, relClasses, layerDefFields);
					if(addResults != null) {
						JSONArray fieldsArray = addResults.optJSONArray(STRINGS[8]);
						JSONObject addFieldsJSON = new JSONObject();
						// Builds a lookup from one entry of each returned field to another, used
						// to rewrite the domain details of the requested fields.
						for (int j = 0; j < fieldsArray.length(); j++) {
							JSONObject fieldJSON = fieldsArray.getJSONObject(j);
							addFieldsJSON.put(fieldJSON.getString(STRINGS[35]), 
									fieldJSON.getString(STRINGS[27]));
						}
						// Each requested field, with its domain details possibly rewritten from
						// the dialect's results, is appended to the layer's own field array.
						for(int i = 0; i < layerDefFields.length(); i++) {
							JSONObject fieldJson = layerDefFields.getJSONObject(i);
							try {
								if(fieldJson.has(STRINGS[0]) && !(fieldJson.get(STRINGS[28]).equals(null))) {
									JSONObject codeValueDetailsJSON = fieldJson.getJSONObject(STRINGS[40]);
									if(addFieldsJSON.has(codeValueDetailsJSON.getString(STRINGS[51]))) {
										codeValueDetailsJSON.put(STRINGS[37], 
												addFieldsJSON.get(codeValueDetailsJSON.getString(STRINGS[18])));
									}
								}
							} catch (Exception e) {
								throw e;
							}
							fieldsJsonArray.put(fieldJson);
						}
						// Entries of the dialect's returned field array whose key appears in
						// domainNames get the unqualified domain name recorded from the request.
						for(int j = 0; j < fieldsArray.length(); j++) {
							JSONObject  fieldJSON = fieldsArray.getJSONObject(j);
							try{
								if(domainNames.has(fieldJSON.getString(STRINGS[12]))) {
									fieldJSON.put(STRINGS[29], 
											domainNames.getString(
													fieldJSON.getString(STRINGS[3])));
								}
							}catch(Exception e) {
								throw e;
							}
						}
					} else {
						for(int i = 0; i < layerDefFields.length(); i++) {
							JSONObject  fieldJSON = layerDefFields.getJSONObject(i);
							fieldsJsonArray.put(fieldJSON);
						}
					}
					// Stores layerJSON in the service copy under the string form of an integer
					// read from the layer.
					serviceDefinitionJSON.put(String.valueOf(layerJSON.getInt(STRINGS[50])), layerJSON); 
				}
			}
			if(layerDefDelta.has(STRINGS[19])) {
				synchronized(gpServerUrl) {
					JSONObject existingFieldInfos = Util.getFieldInfos(layerJSON);
					JSONArray existingIndexes = Util.getIndexes(layerJSON);
					JSONObject existingIndexesJSON = new JSONObject();
					// A layer with no index array is treated as having no indexes, so every
					// requested index counts as new.
					for(int i = 0 ; existingIndexes != null &&  i < existingIndexes.length(); i++) {
						JSONObject indexJSON = existingIndexes.getJSONObject(i);
						existingIndexesJSON.put(indexJSON.getString(STRINGS[16]), indexJSON);
					}
					JSONArray adminIndexesToAdd = layerDefDelta.getJSONArray(STRINGS[10]);
					String database = Util.getDatasourceName(service);
					String tableName = layerJSON.getJSONObject(STRINGS[11]).getString(STRINGS[38]);
					// The merged array starts from a reparsed copy, so appending new indexes does
					// not touch the array returned by Util.getIndexes.
					JSONArray indexesJsonArray = (existingIndexes == null) ? new JSONArray() : new JSONArray(existingIndexes.toString()) ;
					for(int i = 0; i < adminIndexesToAdd.length(); i++) {
						JSONObject indexJSON = adminIndexesToAdd.getJSONObject(i);
						String indexName = indexJSON.getString(STRINGS[6]);
						try {
							// The index name is passed through XSSPrevention.encode before it goes
							// into the error message.
							if (existingIndexesJSON.has(indexName)) {
								throw new JavaSDSException(SDSErrorCodes.INDEX_ALREADY_EXISTS.getCode(), 
										MessageFormat.format(messageBundle.getString(STRINGS[15]), 
												new XSSPrevention().encode(indexName, false), tableName), null);
							}
						} catch (Exception e) {
							throw e;
						}
						// Every listed field, after trimming and lowercasing, must already exist
						// on the layer. Otherwise THE_SUBMITTED_FIELD_DOES_NOT is thrown before
						// the dialect is called.
						String[] indexedFields = indexJSON.getString(STRINGS[44]).split("");
						for(int j = 0; j < indexedFields.length; j++) {
							String fieldName = indexedFields[j].trim().toLowerCase();
							try {
								if (!existingFieldInfos.has(fieldName)) {
									throw new JavaSDSException(SDSErrorCodes.THE_SUBMITTED_FIELD_DOES_NOT.getCode(), 
											MessageFormat.format(messageBundle.getString(STRINGS[43]), 
													new XSSPrevention().encode(fieldName, false), tableName), null);
								}
							} catch (Exception e) {
								throw e;
							}
						}
						indexesJsonArray.put(indexJSON);
					}
					// The dialect is called once with all new indexes, and only after every index
					// has passed validation. The layer then records the merged array of old and
					// new indexes.
					dialect.addDeleteIndexes(gpServerUrl, header, token, sharingServerTokenKey, 
							isPortal, STRINGS[17], tid, database, tableName, adminIndexesToAdd);
					layerJSON.put(STRINGS[23], indexesJsonArray);
				}
			}
			MetadataUtil metadataUtil = new MetadataUtil();
			try {
				// Metadata is collected from the edited copy before it is stored. The success flag
				// is set only if both calls return without throwing.
				metadataUtil.collectMetadata(tid, serviceDefinitionJSON);
				Initializer.editService(tid, 
						Util.getServiceName(serviceDefinitionJSON), serviceDefinitionJSON);
				resultJSON.put(STRINGS[4], true);
				// addResults is non-null only when the field branch ran and the dialect returned
				// something.
				if(addResults != null) {
					resultJSON.put(STRINGS[56], 
							addResults.getJSONArray(STRINGS[47]));
				}
			} catch (Exception e) {
				throw e;
			}
		} finally {
			if (connection != null)
				connection.close();
		}
		return resultJSON;
	}

	/**
	 * Applies a delta whose keys must all be in the allowed set. Several keys get special
	 * handling. A special branch skips the rest of the loop only when its inner conditions hold;
	 * otherwise the key falls through to the plain copy at the end of the loop.
	 */
	public JSONObject updateDefinition(
			String gpServerUrl, 
			String header,
			String token, 
			String sharingServerTokenKey, 
			boolean isPortal,
			String tid,
			JSONObject service,
			int layerId,
			JSONObject layerDefDelta,
			String format) throws Exception {
		// Twenty-three keys are accepted. The check and the apply happen in the same loop below.
		String[] allowedKeys = new String[] {
				STRINGS[189], 
				STRINGS[257], 
				STRINGS[179], 
				STRINGS[186], 
				STRINGS[230], 
				STRINGS[180], 
				STRINGS[267], 
				STRINGS[193], 
				STRINGS[181], 
				STRINGS[250], 
				STRINGS[204], 
				STRINGS[182], 
				STRINGS[244], 
				STRINGS[222], 
				STRINGS[266], 
				STRINGS[254], 
				STRINGS[202], 
				STRINGS[264], 
				STRINGS[196], 
				STRINGS[194], 
				STRINGS[200],
				STRINGS[218], 
				STRINGS[208] };
		Set<String> allowedKeySet = new HashSet<String>();
		allowedKeySet.addAll(Arrays.asList(allowedKeys));
		JSONObject resultJSON = new JSONObject();
		Connection connection = null;
		try {
			if(layerDefDelta == null) {
				layerDefDelta = new JSONObject();
				return resultJSON;
			}
			JSONObject serviceDefinitionJSON = new JSONObject(service.toString());
			JSONObject layerJSON = Util.findLayer(serviceDefinitionJSON, layerId);
			connection = Initializer.getConnection(null, service, layerId);
			DatabaseMetaData metaData = connection.getMetaData();
			SpatialDialect dialect = Initializer.getSpatialDialectProvider(
					metaData.getDatabaseProductName(), 
					metaData.getDatabaseProductVersion(),
					Util.getGeometryField(layerJSON)).getDialect();
			// Validation and application share one pass. A disallowed key that comes after other
			// keys throws after those keys were already applied to the copy, and after any dialect
			// calls they triggered.
			Iterator<String> layerKeys = layerDefDelta.keys();
			while (layerKeys.hasNext()) {
				String layerKey = layerKeys.next();
				try {
					if (!allowedKeySet.contains(layerKey)) {
						throw new JavaSDSException(SDSErrorCodes.NOT_UPDATEABLE_FIELD.getCode(), MessageFormat.format(messageBundle.getString(STRINGS[255]), layerKey), null);
					}
				} catch (Exception e) {
					throw e;
				}
				try {
					// These two keys are copied straight into the layer and skip all the other
					// branches.
					if(layerKey.equals(STRINGS[184])) {
						layerJSON.put(layerKey, layerDefDelta.get(layerKey));  
						continue;
					}
				} catch (Exception e) {
					throw e;
				}
				try {
					if(layerKey.equals(STRINGS[221])) {
						layerJSON.put(layerKey, layerDefDelta.get(layerKey));  
						continue;
					}
				} catch (Exception e) {
					throw e;
				}
				try {
					if(layerKey.equals(STRINGS[185])) {
						// The database is only changed when the requested value is non-null and
						// differs from the layer's current boolean. When the value is null or
						// unchanged, the key falls through to the plain copy at the end of the
						// loop.
						if(!layerDefDelta.get(STRINGS[263]).equals(null)){
							if(layerDefDelta.getBoolean(
									STRINGS[216]) != 
									layerJSON.getBoolean(STRINGS[265])) {
								synchronized(gpServerUrl) {
									String database = Util.getDatasourceName(serviceDefinitionJSON);
									String tableName =  layerJSON.getJSONObject(STRINGS[262]).getString(STRINGS[235]);
									if(layerDefDelta.getBoolean(STRINGS[226])) {
										// Enabling asks the dialect to create the attachment
										// table. The returned info must contain the entries read
										// with getString, or a JSONException aborts the update.
										JSONObject attachmentTableInfoJSON = dialect.enableAttachments(
												gpServerUrl, header, token, sharingServerTokenKey, isPortal, 
												tid, database, tableName); 
										JSONObject attachmentTableJSON = new JSONObject();
										try{
											attachmentTableJSON.put(
													STRINGS[233], 
													attachmentTableInfoJSON
													.getString(STRINGS[212]));
											if(attachmentTableInfoJSON.has(STRINGS[260])
													&& !attachmentTableInfoJSON.get(STRINGS[253]).equals(null)) {
												attachmentTableJSON.put(STRINGS[207], 
														attachmentTableInfoJSON.getString(
																STRINGS[268]));
											}
										}catch(Exception e) {
											throw e;
										}

										// This entry is optional in the dialect's reply; if it is
										// absent, optString supplies a default instead of
										// throwing.
										String serialKey = attachmentTableInfoJSON.optString(STRINGS[236]);
										attachmentTableJSON.put(
												STRINGS[219], serialKey);
										attachmentTableJSON.put(
												STRINGS[269], 
												attachmentTableInfoJSON.getString(
														STRINGS[237]));
										layerJSON.getJSONObject(STRINGS[245]).put(
												STRINGS[190], new JSONObject().put(STRINGS[256], attachmentTableJSON));
										layerJSON.put(
												STRINGS[220], 
												true);
										try{
											// When the layer lacks a certain field entry, or it is
											// null or empty, the serial key is set on the layer. A
											// field built from a jsonBundle template is then
											// appended to the layer's fields.
											if(!layerJSON.has(STRINGS[197])
													|| layerJSON.get(STRINGS[240]).equals(null)
													|| layerJSON.getString(STRINGS[248]).isEmpty()) {
												layerJSON.put(STRINGS[187], 
														serialKey); 
												JSONObject fieldValueJSON = new JSONObject(
														jsonBundle.getString(STRINGS[210]));
												fieldValueJSON.put(STRINGS[229], 
														serialKey);
												layerJSON.getJSONArray(STRINGS[243]).put(
														fieldValueJSON);
											}
										} catch(Exception e) {
											throw e;
										}
									} else {
										// Disabling removes the attachments through the dialect,
										// then sets the attachment details to JSON null and the
										// flag to false.
										dialect.disableAttachments(gpServerUrl, header, token, 
												sharingServerTokenKey, isPortal, tid, database, tableName);
										layerJSON.getJSONObject(STRINGS[195]).put(
												STRINGS[198], JSONObject.NULL);
										layerJSON.put(STRINGS[211], false); 
									}
								}
								continue;
							}
						}
					}
				} catch (Exception e) {
					throw e;
				}
				try {
					if(layerKey.equals(STRINGS[214])) {
						// A non-null value either becomes a template-based object filled from the
						// supplied editing info through Util.update, or, when a required entry is
						// missing or null, clears the layer entry to JSON null.
						if(!layerDefDelta.get(STRINGS[192]).equals(null)){
							JSONObject editingInfos = layerDefDelta.optJSONObject(STRINGS[213]);
							if(editingInfos.has(STRINGS[238]) && 
									!editingInfos.get(STRINGS[205]).equals(null)) {
								editingInfos.put(STRINGS[241], 
										new JSONObject(jsonBundle.getString(STRINGS[228])));
								JSONObject adminEditingInfos = new JSONObject(jsonBundle.getString(STRINGS[261]));
								Util.update(adminEditingInfos, editingInfos);
								layerJSON.put(STRINGS[215], adminEditingInfos);
							} else {
								layerJSON.put(STRINGS[259], JSONObject.NULL);
							}
							continue;
						}
					}
				} catch (Exception e) {
					throw e;
				}
				try {
					if(layerKey.equals(STRINGS[206])) {
						if(!layerDefDelta.get(STRINGS[246]).equals(null)){
							// The supplied constraints are converted against the layer's current
							// field names. Only a non-null array in the result is stored in the
							// layer's network-info object.
							JSONObject adminConstraintsInfoJSON = Util.getInternalAdminLayerInfo(
									layerDefDelta.getJSONObject(STRINGS[199]), 
									Util.getFieldNames(layerJSON));
							if(adminConstraintsInfoJSON.has(STRINGS[201]) && 
									!adminConstraintsInfoJSON.get(STRINGS[217]).equals(null)) {
								JSONObject networkInfosJson = layerJSON.getJSONObject(STRINGS[188]);
								JSONArray constraintInfosArray = adminConstraintsInfoJSON.
										getJSONArray(STRINGS[231]);
								networkInfosJson.put(STRINGS[251], constraintInfosArray);
								layerJSON.put(STRINGS[258], networkInfosJson);
							}
							continue;
						}
					}
				} catch (Exception e) {
					throw e;
				}
				try {
					if(layerKey.equals(STRINGS[242])) {
						if(!layerDefDelta.get(STRINGS[203]).equals(null)){
							synchronized(gpServerUrl) {
								JSONObject fieldInfosJson = Util.getFieldInfos(layerDefDelta);
								// The layer's field array is looked up under the delta key itself,
								// and later updated in place by Util.updateFieldJSONArray.
								JSONArray fieldsArray = layerJSON.getJSONArray(layerKey); 
								JSONArray domainsArray = new JSONArray();
								JSONArray qualifiedDomainArray = new JSONArray();
								String serviceName = layerJSON.
										getJSONObject(STRINGS[183]).getString(STRINGS[224]);
								// The domain request names the service read from the layer and
								// lists only fields whose info carries a non-null domain entry.
								domainsArray.put(serviceName);
								JSONObject domainJson = new JSONObject();
								domainJson.put(STRINGS[223], serviceName);
								JSONArray knownDomainArray = new JSONArray();
								Iterator<String> fieldKeys = fieldInfosJson.keys();
								while(fieldKeys.hasNext()) {
									String  fieldKey = fieldKeys.next();
									JSONObject fieldInfoJson = fieldInfosJson.getJSONObject(fieldKey);
									if(!fieldInfoJson.has(STRINGS[209])
											|| fieldInfoJson.get(STRINGS[227]).equals(null)) {
										continue;
									}
									JSONObject knownDomain = new JSONObject();
									knownDomain.put(STRINGS[252], fieldKey);
									knownDomain.put(STRINGS[247], fieldInfoJson.get(STRINGS[191]));
									knownDomainArray.put(knownDomain);
								}
								// updateDomains is called only when at least one field carries a
								// domain. The field array is updated in either case.
								if(knownDomainArray.length() > 0) {
									domainJson.put(STRINGS[225], knownDomainArray);
									qualifiedDomainArray.put(domainJson);
									dialect.updateDomains(gpServerUrl, header, token, 
											sharingServerTokenKey, isPortal, tid, Util.getDatasourceName(serviceDefinitionJSON), 
											domainsArray, qualifiedDomainArray);
								}
								Util.updateFieldJSONArray(fieldsArray, fieldInfosJson);
							}
							continue;
						}
					}
				} catch (Exception e) {
					throw e;
				}
				try {
					if(layerKey.equals(STRINGS[234])) {
						if(!layerDefDelta.get(STRINGS[239]).equals(null)){
							// The new window is written to the database at once through the open
							// connection, independently of the editService call at the end.
							dialect.setMaxResultWindow(connection, Util.getTableName(layerJSON), 
									layerDefDelta.getInt(STRINGS[232]));
							continue;
						}
					}
				} catch (Exception e) {
					throw e;
				}
				try {
					// Any allowed key not consumed by a branch above overwrites the layer's value
					// as given.
					layerJSON.put(layerKey, layerDefDelta.get(layerKey));
				} catch (Exception e) {
					throw e;
				}
			}
			MetadataUtil metadataUtil = new MetadataUtil();
			// The copy is stored only after every key has been applied. The success flag is set
			// afterwards.
			metadataUtil.collectMetadata(tid, serviceDefinitionJSON);
			Initializer.editService(tid,
					Util.getServiceName(serviceDefinitionJSON),
					serviceDefinitionJSON);
			resultJSON.put(STRINGS[249], true);
		} finally {
			if (connection != null)
				connection.close();
		}
		return resultJSON;
	}

	/**
	 * Removes parts of a layer definition: plain keys, fields, indexes and relationships. The
	 * result carries a success flag once the edited copy is stored. A null delta returns an empty
	 * object.
	 */
	public JSONObject deleteFromDefinition(
			String gpServerUrl, 
			String header,
			String token, 
			String sharingServerTokenKey, 
			boolean isPortal,
			String tid,
			JSONObject service,
			int layerId,
			JSONObject layerDefDelta,
			String format) throws Exception {

		// Nineteen keys are accepted for deletion.
		String[] allowedKeys = new String[] {
				STRINGS[71], 
				STRINGS[102], 
				STRINGS[158], 
				STRINGS[125], 
				STRINGS[117], 
				STRINGS[69], 
				STRINGS[129], 
				STRINGS[67], 
				STRINGS[153], 
				STRINGS[112], 
				STRINGS[134], 
				STRINGS[96], 
				STRINGS[136], 
				STRINGS[75], 
				STRINGS[132], 
				STRINGS[86], 
				STRINGS[137], 
				STRINGS[148], 
				STRINGS[60] };
		Set<String> allowedKeySet = new HashSet<String>();
		allowedKeySet.addAll(Arrays.asList(allowedKeys));
		JSONObject resultJSON = new JSONObject();
		Connection connection = null;
		try {
			if(layerDefDelta == null) {
				layerDefDelta = new JSONObject();
				return resultJSON;
			}
			JSONObject serviceDefinitionJSON = new JSONObject(service.toString());
			JSONObject layerJSON = Util.findLayer(serviceDefinitionJSON, layerId);
			connection = Initializer.getConnection(null, service, layerId);
			DatabaseMetaData metaData = connection.getMetaData();
			SpatialDialect dialect = Initializer.getSpatialDialectProvider(
					metaData.getDatabaseProductName(), 
					metaData.getDatabaseProductVersion(),
					Util.getGeometryField(layerJSON)).getDialect();
			// Unlike updateDefinition, every key is validated before anything changes, so a bad
			// key throws before the layer copy is touched.
			Iterator<String> layerKeys = layerDefDelta.keys();
			while (layerKeys.hasNext()) {
				String layerKey = layerKeys.next();
				try {
					if (!allowedKeySet.contains(layerKey)) {
						throw new JavaSDSException(SDSErrorCodes.NOT_UPDATEABLE_FIELD.getCode(), MessageFormat.format(messageBundle.getString(STRINGS[77]), layerKey), null);
					}
				} catch (Exception e) {
					throw e;
				}
			}
			// Every key passed the check above, so each one is removed from the layer here, except
			// three keys that the blocks below handle separately.
			Iterator<String> layerdefKeys = layerDefDelta.keys();
			while (layerdefKeys.hasNext()) {
				String layerKey = layerdefKeys.next();
				if (allowedKeySet.contains(layerKey)) {
					try {
						if(!layerKey.equals(STRINGS[84]) && !layerKey.equals(STRINGS[92]) && 
								!layerKey.equals(STRINGS[170])) {
							layerJSON.remove(layerKey);
						}
					} catch (Exception e) {
						throw e;
					}
				}
			}
			if(layerDefDelta.has(STRINGS[122])) {
				synchronized(gpServerUrl) {
					// Looking up a field name that does not exist in the field infos throws a
					// JSONException from getJSONObject, which aborts the whole deletion.
					JSONObject existingFieldInfos = Util.getFieldInfos(layerJSON);
					JSONArray fieldsToDelete = layerDefDelta.getJSONArray(STRINGS[95]);
					Set<String> fieldsToRemove = new HashSet<String>();
					JSONArray fieldsJsonArray = new JSONArray();
					JSONArray fieldsJSONArray = layerJSON.getJSONArray(STRINGS[164]);
					// For each field, the checks run in this order: object id type, global id,
					// editor tracking, time info, renderer, display field and relationship key.
					// The first one that matches throws, so the dialect is never called for a
					// partly valid request.
					for(int i = 0; i < fieldsToDelete.length(); i++) {
						String fieldName = fieldsToDelete.getJSONObject(i).getString(STRINGS[169]);
						try{
							String fieldType = existingFieldInfos.
									getJSONObject(fieldName).getString(STRINGS[147]);
							if(fieldType.equalsIgnoreCase(STRINGS[118])){
								throw new JavaSDSException(SDSErrorCodes.CANNOT_DELETE_OBJECTID_FIELD.getCode(), 
										messageBundle.getString(STRINGS[127]), null);
							}
						}catch(Exception e){
							throw e;
						}
						try{
							// The global id check applies only when either of two boolean flags on
							// the layer is true; optBoolean treats a missing flag as false.
							if(layerJSON.optBoolean(STRINGS[123]) ||
									layerJSON.optBoolean(STRINGS[162])){
								String fieldType = existingFieldInfos.
										getJSONObject(fieldName).getString(STRINGS[113]);
								if(fieldType.equalsIgnoreCase(STRINGS[168])){
									throw new JavaSDSException(SDSErrorCodes.CANNOT_DELETE_GLOBALID_FIELD.getCode(), 
											messageBundle.getString(STRINGS[149]), null);
								}
							}
						}catch(Exception e){
							throw e;
						}
						try{
							if(layerJSON.has(STRINGS[81])
									&& !(layerJSON.get(STRINGS[119]).equals(null))){
								JSONObject editingInfo = layerJSON.getJSONObject(STRINGS[83]);

								if(fieldName.equals(editingInfo.getString(STRINGS[160]))
										|| fieldName.equals(editingInfo.getString(STRINGS[140]))
										|| fieldName.equals(editingInfo.getString(STRINGS[139]))
										|| fieldName.equals(editingInfo.getString(STRINGS[154]))){
									throw new JavaSDSException(SDSErrorCodes.CANNOT_DELETE_EDITORTRACKING_FIELD.getCode(), 
											MessageFormat.format(messageBundle.getString(STRINGS[141]), fieldName), null);
								}
							}
						}catch(Exception e){
							throw e;
						}
						try{
							if(layerJSON.has(STRINGS[80])
									&& !(layerJSON.get(STRINGS[135]).equals(null))){
								JSONObject timeInfo = layerJSON.getJSONObject(STRINGS[131]);
								// The first time-info name is required and read with getString.
								// The second is read with optString, so a layer without it is not
								// rejected.
								if(fieldName.equals(timeInfo.getString(STRINGS[78]))
										|| fieldName.equals(timeInfo.optString(STRINGS[89]))){
									throw new JavaSDSException(SDSErrorCodes.CANNOT_DELETE_TIMEINFO_FIELD.getCode(), 
											MessageFormat.format(messageBundle.getString(STRINGS[61]), fieldName), null);
								}
							}
						}catch(Exception e){
							throw e;
						}
						try{
							if(layerJSON.has(STRINGS[157])
									&& !(layerJSON.get(STRINGS[111]).equals(null))){
								JSONObject  drawingInfo = layerJSON.getJSONObject(STRINGS[133]);
								if(drawingInfo.has(STRINGS[58])
										&& !(drawingInfo.get(STRINGS[100]).equals(null))){
									JSONObject renderer = drawingInfo.getJSONObject(STRINGS[99]);
									// A field is protected when it is named by the renderer's
									// entries for one renderer type, or by a single entry for a
									// second type.
									if((renderer.getString(STRINGS[74]).equalsIgnoreCase(STRINGS[85])
											&& (fieldName.equals(renderer.optString(STRINGS[151]))
													|| fieldName.equals(renderer.optString(STRINGS[143]))
													|| fieldName.equals(renderer.optString(STRINGS[94]))))
											|| (renderer.getString(STRINGS[115]).equalsIgnoreCase(STRINGS[87])
													&& fieldName.equals(renderer.opt(STRINGS[155])))){
										throw new JavaSDSException(SDSErrorCodes.CANNOT_DELETE_RENDERER_FIELD.getCode(), 
												MessageFormat.format(messageBundle.getString(STRINGS[156]), fieldName), null);
									}
								}
							}
						}catch(Exception e){
							throw e;
						}
						try{
							if(fieldName.equals(layerJSON.optString(STRINGS[88]))) {
								throw new JavaSDSException(SDSErrorCodes.CANNOT_DELETE_DISPLAY_FIELD.getCode(), 
										MessageFormat.format(messageBundle.getString(STRINGS[120]), fieldName), null);
							}
						}catch(Exception e){
							throw e;
						}
						try{
							if(layerJSON.has(STRINGS[165])
									&& !(layerJSON.get(STRINGS[167]).equals(null))){
								JSONArray relationShipJsonArray = layerJSON.getJSONArray(STRINGS[103]);
								for(int j=0; j< relationShipJsonArray.length(); j++) {
									JSONObject relJson = relationShipJsonArray.getJSONObject(j);
									if(fieldName.equals(relJson.getString(STRINGS[114]))) {
										throw new JavaSDSException(SDSErrorCodes.CANNOT_RELATIONSHIP_FIELD.getCode(), 
												MessageFormat.format(messageBundle.getString(STRINGS[166]), fieldName), null);
									}
								}
							}
						}catch(Exception e){
							throw e;
						}
						// The field passed every check. If its type matches a particular value, a
						// layer entry is also set to JSON null.
						fieldsToRemove.add(fieldName);
						fieldsJsonArray.put(fieldName);
						if(existingFieldInfos.getJSONObject(fieldName).getString(
								STRINGS[104]).equalsIgnoreCase(STRINGS[98])){
							layerJSON.put(STRINGS[171], JSONObject.NULL);
						}
					}
					JSONArray updatedFieldsJSONArray = new JSONArray();
					// Rebuilds the field array without any name collected for removal. Fields of
					// the layer that were not named keep their original order.
					for (int j = 0; j < fieldsJSONArray.length(); j++) {
						JSONObject fieldJSON = fieldsJSONArray.getJSONObject(j);
						try {
							if(!fieldsToRemove.contains(fieldJSON.getString(
									STRINGS[124]))) {
								updatedFieldsJSONArray.put(fieldJSON);
							}
						} catch (Exception e) {
							throw e;
						}
					}
					layerJSON.remove(STRINGS[65]);
					layerJSON.put(STRINGS[82], updatedFieldsJSONArray);
					String database = Util.getDatasourceName(serviceDefinitionJSON);
					String tableName = layerJSON.getJSONObject(STRINGS[79]).getString(STRINGS[116]);
					// The dialect removes the collected fields with a null relationship argument.
					// The layer copy has already been edited, but it is stored only at the end.
					dialect.addRemoveFields(gpServerUrl, header, token, sharingServerTokenKey, 
							isPortal, STRINGS[70], tid, database, tableName, null, fieldsJsonArray);
				}
			}
			if(layerDefDelta.has(STRINGS[161])) {
				synchronized(gpServerUrl) {
					String database = Util.getDatasourceName(serviceDefinitionJSON);
					String tableName = layerJSON.getJSONObject(
							STRINGS[93]).getString(STRINGS[128]);
					JSONArray existingIndexes = Util.getIndexes(layerJSON);
					JSONObject existingIndexesJSON = new JSONObject();
					for(int j = 0; existingIndexes != null && j < existingIndexes.length(); j++) {
						JSONObject indexJSON = existingIndexes.getJSONObject(j);
						existingIndexesJSON.put(indexJSON.getString(STRINGS[145]), indexJSON);
					}
					JSONArray adminIndexesToDelete = layerDefDelta.getJSONArray(STRINGS[138]);
					JSONArray deletedIndexes = new JSONArray();
					for(int k = 0; k < adminIndexesToDelete.length(); k++) {
						String indexName = adminIndexesToDelete.getJSONObject(k).getString(STRINGS[73]);
						try {
							if (!existingIndexesJSON.has(indexName)) {
								throw new JavaSDSException(SDSErrorCodes.INDEX_DOES_NOT_EXIST.getCode(), 
										MessageFormat.format(messageBundle.getString(STRINGS[146]), 
												new XSSPrevention().encode(indexName, false)), null);
							}
						} catch (Exception e) {
							throw e;
						}
						// Removing each name from the map as it is processed also rejects repeats.
						// If a request names index "idx1" twice, the second occurrence is no
						// longer in the map and throws INDEX_DOES_NOT_EXIST.
						existingIndexesJSON.remove(indexName);
						deletedIndexes.put(indexName);
					}
					dialect.addDeleteIndexes(gpServerUrl, header, token, sharingServerTokenKey, 
							isPortal, STRINGS[90], tid, database, tableName, deletedIndexes);
					JSONArray remainingIndexes = new JSONArray();
					// The remaining indexes are rebuilt from the map's key names, so their order
					// may differ from the layer's original order. getNames returns null for an
					// empty map, which is why the loop is guarded.
					String[] indexNames = JSONObject.getNames(existingIndexesJSON);
					if(indexNames != null) {
						for(String indexName : indexNames){
							remainingIndexes.put(existingIndexesJSON.getJSONObject(indexName));
						}
					}
					layerJSON.put(STRINGS[63], remainingIndexes);
				}
			}
			if(layerDefDelta.has(STRINGS[105])) {
				JSONArray existingRelationshipArray = layerJSON.optJSONArray(STRINGS[142]);
				JSONArray layerRelationshipDeleteArray = layerDefDelta.getJSONArray(STRINGS[130]);
				JSONObject relationShipDeleteJSON = new JSONObject();
				// Matching existing relationships are collected under their id as a string key, so
				// an id requested twice is handled only once.
				for(int i=0;  i < layerRelationshipDeleteArray.length(); i++){
					JSONObject relationshipJSON = layerRelationshipDeleteArray.getJSONObject(i);
					int relationId = relationshipJSON.getInt(STRINGS[97]);
					for(int j = 0; existingRelationshipArray != null && j < existingRelationshipArray.length(); j++) {
						JSONObject existingRelJson = existingRelationshipArray.getJSONObject(j);
						if(relationId == existingRelJson.getInt(STRINGS[64])){
							relationShipDeleteJSON.put(String.valueOf(relationId), existingRelJson);
						}
					}
				}
				JSONArray relationShipArray = relationShipDeleteJSON.names();

				// The loop is bounded by the map's length, so an empty map never reads from the
				// null names array.
				for(int i = 0; i < relationShipDeleteJSON.length(); i++) {
					int relationShipClassId = Integer.valueOf(relationShipArray.getString(i));
					JSONObject relationShipClassJSON = new JSONObject();
					int serviceSourceDSId = -1;
					String serviceRelTableName = null;
					// The relationship search reads the service object as the caller passed it,
					// not the copy that is being edited.
					JSONArray ardInfoArray = service.getJSONArray(STRINGS[159]);

					for(int j = 0; j < ardInfoArray.length(); j++) {
						int ardSourceId = Integer.valueOf(ardInfoArray.getString(j));
						JSONArray relationShipJSONArray = Util.getRelationships(service, ardSourceId);
						for(int k = 0; relationShipJSONArray != null && k < relationShipJSONArray.length(); k++) {
							JSONObject relJson =  relationShipJSONArray.getJSONObject(k);
							try {
								// Within each source, the first relationship with the class id
								// either yields a data source id and its table name, or yields a
								// foreign key and table name stored under role-specific keys. The
								// break leaves only the inner loop, so later sources are still
								// scanned.
								if(relJson.getInt(STRINGS[126]) == relationShipClassId) {
									if(relJson.has(STRINGS[66]) ) {
										serviceSourceDSId = relJson.getInt(STRINGS[91]);
										serviceRelTableName = Util.getRelationshipTableName(
												service, serviceSourceDSId);
									} else {
										relationShipClassJSON.put(STRINGS[163], "");
										relationShipClassJSON.put(STRINGS[108], "");

										if(relJson.getString(STRINGS[110]).equalsIgnoreCase(STRINGS[107])) {
											String fkName = relJson.getString(STRINGS[76]);
											relationShipClassJSON.put(STRINGS[152], fkName);
											String relTableName = Util.getRelationshipTableName(
													service, ardSourceId);
											relationShipClassJSON.put(STRINGS[62], relTableName);
										} else if(relJson.getString(STRINGS[109]).equalsIgnoreCase(STRINGS[144])) {
											String fkName = relJson.getString(STRINGS[59]);
											relationShipClassJSON.put(STRINGS[150], fkName);
											String relTableName = Util.getRelationshipTableName(
													service, ardSourceId);
											relationShipClassJSON.put(STRINGS[121], relTableName);
										}
									} 
									break;
								}
							} catch (Exception e) {
								throw e;
							}
						}
					}
					// serviceRelTableName stays null, and relationShipClassJSON stays empty, when
					// no matching relationship was found.
					dialect.deleteRelationshipClass(gpServerUrl, header, token, 
							sharingServerTokenKey, isPortal, tid, 
							Util.getDatasourceName(serviceDefinitionJSON),
							serviceRelTableName, relationShipClassJSON);

					for(int j = 0; j < ardInfoArray.length(); j++) {
						int ardSourceId = Integer.valueOf(ardInfoArray.getString(j));
						// In each source's relationship array returned for the copy, the first
						// entry with this class id is removed.
						JSONArray relationShipJSONArray = Util.getRelationships(serviceDefinitionJSON, ardSourceId);
						for( int k = 0; relationShipJSONArray != null && k < relationShipJSONArray.length(); k++) {
							JSONObject relJson =  relationShipJSONArray.getJSONObject(k);
							try {
								if(relJson.getInt(STRINGS[68]) == relationShipClassId) {
									relationShipJSONArray.remove(k);   
									break;
								}
							} catch (Exception e) {
								throw e;
							}
						}
					}
					// Only when a data source id was found: its entry is removed from a
					// service-level object, and a key list is rebuilt from the source ids that are
					// still present there.
					if(serviceSourceDSId >= 0) {
						JSONObject serviceRelJSON = 
								serviceDefinitionJSON.getJSONObject(STRINGS[101]);
						serviceRelJSON.remove(String.valueOf(serviceSourceDSId));
						JSONArray keysArray = new JSONArray();
						for (int k=0; k < ardInfoArray.length(); k++) {
							String ardId = ardInfoArray.getString(k);
							if( serviceRelJSON.has(ardId)){
								keysArray.put(ardId);
							}
						}
						serviceDefinitionJSON.put(STRINGS[72], keysArray);
					}
				}
			}
			// The edited copy is stored once, after every branch has run, and the success flag
			// follows.
			Initializer.editService(tid,
					Util.getServiceName(serviceDefinitionJSON),
					serviceDefinitionJSON);
			resultJSON.put(STRINGS[106], true);
		} finally {
			if (connection != null)
				connection.close();
		}
		return resultJSON;
	}
}
