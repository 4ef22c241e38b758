/*
 * Manages a tenant's feature services: it lists, fetches and refreshes the service catalogue held
 * by Initializer, and it creates and deletes services. createFeatureService parses a JSON
 * definition and sends it down one of three creation paths. The templated path and the
 * location-tracking path each build a definition from resource-bundle templates, register it
 * through createInternalFeatureService, and then append layers with
 * AdminFeatureServiceResource.addToDefinition. createInternalFeatureService cleans the definition,
 * discovers layer properties over an admin JDBC connection when layers are supplied, collects
 * metadata and registers the service. Every JSON key, bundle name and template key comes from
 * decodeString, which reads the string tables that the static initializer fills when the class
 * loads.
 */
package com.esri.sds.core;

import com.esri.sds.SpatialDialectProvider;
import com.esri.sds.core.util.CoreUtil;
import com.esri.sds.core.util.EditUtil;
import com.esri.sds.core.util.MetadataUtil;
import com.esri.sds.util.JavaSDSException;
import com.esri.sds.util.SDSErrorCodes;
import com.esri.sds.util.Util;
import com.esri.sds.util.ViewLyrDefUtil;
import com.esri.sds.utility.JSONUtility;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances carry no state of their own, because every field is static and is set once during
 * class initialization.
 */
public class AdminServicesResource {
  
    /**
     * Bundle of message texts used as the human-readable part of each JavaSDSException thrown
     * here.
     */
    static private ResourceBundle messages;
    /**
     * Bundle whose values are JSON text. Each use parses a fresh JSONObject from the string, so
     * edits to that object never reach the bundle itself.
     */
    static private ResourceBundle templates;
    static private Logger logger;
    
    /**
     * Returns the tenant's services as one array under a single key, sorted by service name so the
     * output order does not depend on the key order of the catalogue object.
     */
    public JSONObject listServices(String tid) throws Exception {
        JSONObject servicesJSON = Initializer.getServices(tid);
        String[] serviceNames = JSONObject.getNames(servicesJSON);    
        JSONObject rtnJSON = new JSONObject();    
        // JSONObject.getNames returns null for an object with no keys, so an empty catalogue
        // yields an empty array instead of a NullPointerException in the sort.
        if(serviceNames==null)
            rtnJSON.put(decodeString(-11570,-17979), new JSONArray());
        else {
            // Example: names ["roads", "parcels"] sort to ["parcels", "roads"], and their service
            // objects are appended in that order.
            Arrays.sort(serviceNames);    
            JSONArray jsa = new JSONArray();
            for(String serviceName:serviceNames) {
                jsa.put(servicesJSON.getJSONObject(serviceName));
            }
            rtnJSON.put(decodeString(-11577,15098), jsa);    
        }
        return rtnJSON;
    }    
    /**
     * Hands back Initializer's object as is, without the deepCopy that other methods here make
     * before they edit a service.
     */
    public JSONObject getServices(String tid) throws Exception {        
        return Initializer.getServices(tid);
    }
        
    /**
     * Any failure inside Initializer.refresh propagates, so the object with a true value is built
     * only after a refresh that returned normally.
     */
    public JSONObject refresh(String tid) throws Exception {
        Initializer.refresh(tid);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(decodeString(-11627,-24061), true);
        return jsonObject;
    }
    
    /**
     * A blank definition returns an empty object and creates nothing. When the first boolean flag
     * in the parsed definition is true, the second flag picks the path: false goes to the
     * templated path and true goes to the location-tracking path, which is the only one that
     * receives token and referer. Without the first flag, the definition goes straight to
     * createInternalFeatureService. Example: {first:true, second:true} takes the location-tracking
     * path.
     */
    public JSONObject createFeatureService(String tid, String serviceDefinition, String token, String referer) throws Exception {
        JSONObject createSpecJSON = new JSONObject();
        if(!CoreUtil.isBlank(serviceDefinition)) {
            JSONObject createParamsJSON = new JSONObject(serviceDefinition);
            if(createParamsJSON.optBoolean(decodeString(-11630,390))) {
                if(!createParamsJSON.optBoolean(decodeString(-11580,-18472))) {
                    createSpecJSON = createTemplatedFeatureService(tid, createParamsJSON);
                }
                else {
                    createSpecJSON = createLocationTrackingService(tid, createParamsJSON, token, referer);
                }
                return createSpecJSON;
            }
            createSpecJSON = createInternalFeatureService(tid, createParamsJSON);
        }
        return createSpecJSON;
    }
        
    /**
     * Validates the definition, fills in defaults, discovers layer properties, collects metadata
     * and registers the service. It is also the registration step that both other creation paths
     * call.
     */
    private JSONObject createInternalFeatureService(String tid, JSONObject createSpecJSON) throws Exception {
        
        final String SERVICE_DEF_NAME  = decodeString(-11535,6801);  
        // getJSONObject throws when the nested service object is missing, so that object is a hard
        // precondition, while a missing name inside it gets its own error code.
        JSONObject serviceJSON = createSpecJSON.getJSONObject(decodeString(-11567,-12678)); 
        String serviceName = Util.optString(serviceJSON, decodeString(-11633,-2459)); 
        if(serviceName == null) {
            throw new JavaSDSException(SDSErrorCodes.SERVICE_DEFINITION_MUST_INCLUDE_NAME.getCode(),
              messages.getString(decodeString(-11557,10174)), null); 
        }
        // The datasource object must itself contain a specific nested key, otherwise creation
        // stops before any connection is opened.
        JSONObject datasource = serviceJSON.getJSONObject(decodeString(-11581,6057)); 
        if(!datasource.has(decodeString(-11582,-7865))) 
            throw new JavaSDSException(SDSErrorCodes.SERVICE_DEFINITION_MUST_INCLUDE_DATASOURCE.getCode(),
              messages.getString(decodeString(-11562,12315)), null); 
        //Block flags "bChangeTracking" and "bSync" below are used for negotiation later on.
        /////////////////////////////////////////////////////////////////////
        boolean bChangeTracking = false;
        boolean bSync           = false;
        // The capability string is read once and turned into two flags by Util helpers. Those
        // flags drive the conflict check and the sync-specific edits further down.
        String capabilities = Util.optString(createSpecJSON, decodeString(-11556,17352)); 
        if (capabilities!=null) {
            bChangeTracking = Util.hasChangeTrackingCapability(capabilities);
            bSync           = Util.hasSyncCapability(capabilities);
        }
        /////////////////////////////////////////////////////////////////////

        //Remove empty arrays
        if(createSpecJSON.has(SERVICE_DEF_NAME)) {
            // Removing an empty array makes "present but empty" behave like "absent" in the branch
            // test below. Example: a layers key holding [] is dropped, so the template branch is
            // taken.
            JSONArray layerIds = createSpecJSON.getJSONArray(SERVICE_DEF_NAME);
            if(layerIds.length()<=0) createSpecJSON.remove(SERVICE_DEF_NAME);
        }
        if(createSpecJSON.has(decodeString(-11619,7427))) {
            JSONArray layerNames = createSpecJSON.getJSONArray(decodeString(-11541,-13315));
            if(layerNames.length()<=0) createSpecJSON.remove(decodeString(-11541,-13315));
        }
        
        Connection connection = null;
        DatabaseMetaData md = null;
        SpatialDialectProvider sdp = null;
        JSONObject svcJSON = null;
        JSONObject layersJSON;
        try {
            // With neither layer key present, the service starts from a bundle template, and the
            // caller's definition is overlaid onto it with Util.update.
            if(!createSpecJSON.has(SERVICE_DEF_NAME) && !createSpecJSON.has(decodeString(-11541,-13315))) {
                svcJSON = new JSONObject(templates.getString(decodeString(-11558,-18782)));
                    try {
                        Util.update(svcJSON, createSpecJSON);                
                    } catch (Exception e) {throw e;}
                    try {
                        // Change tracking and sync together are rejected before any template edits
                        // are made.
                        if(bChangeTracking && bSync) {
                            throw new JavaSDSException
                              (SDSErrorCodes.CANNOT_ENABLE_CHANGE_TRACKING_AND_SYNC.getCode(), 
                              messages.getString(decodeString(-11572,9963)));
                        }                
                        if(bSync) {
                            JSONObject syncCapabilityJSON = new JSONObject 
                              (templates.getString(decodeString(-11533,-18168))); 
                            svcJSON.put(decodeString(-11559,-1994), syncCapabilityJSON); 
                        }
                        // The first flag is carried over to the template. Its companion flag
                        // decides whether editing stays enabled. Without the companion flag, every
                        // single character found in CoreUtil.editCapabilities is stripped from the
                        // capability string. split("") yields one-character strings, so "xyz" with
                        // only "y" listed becomes "xz".
                        if (createSpecJSON.optBoolean(decodeString(-11575,-21799), false)) {
                            svcJSON.put(decodeString(-11575,-21799), true);   
                            if (createSpecJSON.optBoolean(decodeString(-11583,-4873), false)) {
                                svcJSON.put(decodeString(-11540,-27775), true);
                            }
                            else {
                                capabilities = svcJSON.optString(decodeString(-11556,17352));
                                if(capabilities != null) {
                                    String capabilities2 = Stream.of(capabilities.split("")).filter 
                                    (s -> !CoreUtil.editCapabilities.contains(s)).collect(Collectors.joining(""));                            
                                    svcJSON.put(decodeString(-11556,17352), capabilities2);
                                }
                            }
                            // Two optional nested objects are copied from the caller's definition
                            // into the built service only when they are present there.
                            if (createSpecJSON.has(decodeString(-11529,31671))) {
                                svcJSON.put(decodeString(-11635,15852),createSpecJSON.getJSONObject(decodeString(-11635,15852)));
                            }
                            if (createSpecJSON.has(decodeString(-11561,11935))) {
                                svcJSON.put(decodeString(-11566,-4254),createSpecJSON.getJSONObject(decodeString(-11566,-4254)));
                            }
                        }
                    } catch(Exception e) {throw e;}
                    // Normalization runs after all template edits so it sees the final flags and
                    // capabilities.
                    EditUtil.normalizeInternalServiceDefinition(svcJSON);            
            }
            else {
                // On the layer-supplied path with sync enabled, each capability character is
                // trimmed and any character matching the decoded token (ignoring case) is dropped.
                // Whitespace trims to an empty string and so vanishes from the join; for example
                // "a, b" loses its space.
                if(bSync && capabilities!=null) {
                    String capabilities2 = Stream.of(capabilities.split("")).map(s -> s.trim()).
                      filter(s -> !decodeString(-11528,5208).equalsIgnoreCase(s)).
                      collect(Collectors.joining(""));
                    createSpecJSON.put(decodeString(-11556,17352), capabilities2);
                }    
                EditUtil.normalizeInternalServiceDefinition(createSpecJSON);
                svcJSON = createSpecJSON;   //Important to keep it this way. You are changing "svcJSON" in-place
                // A JDBC connection is opened only when layer definitions are supplied. The
                // database name comes from the nested datasource object, and the connection is
                // closed in the finally block below.
                if(createSpecJSON.has(SERVICE_DEF_NAME)) {
                    connection = Initializer.getAdminConnection
                      (tid, 
                       datasource.getJSONObject(decodeString(-11582,-7865)).getString(decodeString(-11633,-2459)), null, null);  
                    md = connection.getMetaData();
                    // The dialect provider matches the connection's database. It and the metadata
                    // object are reused for every layer in the loop.
                    sdp = Initializer.getSpatialDialectProvider(connection);
                }                    
            }            
            
            layersJSON = svcJSON.getJSONObject(SERVICE_DEF_NAME);
            // Each id in this array must key an entry in the layers object; getJSONObject throws
            // for an id with no entry, and the catch below logs that failure and rethrows it.
            JSONArray layerIdArray = svcJSON.getJSONArray(decodeString(-11628,-23999));
            for (int i = 0; i<layerIdArray.length(); ++i) {
                String layerId = layerIdArray.getString(i);
                JSONObject layerJSON = layersJSON.getJSONObject(layerId);
                JSONObject layerDefJSON = layerJSON.getJSONObject(decodeString(-11526,-25252));
            
                // Fills layerJSON in place with properties read from the database through the
                // shared connection and metadata.
                sdp.discoverLayerProperties(connection, md, layerJSON);            
            
                String layerCapabilities = Util.optString(layerDefJSON, decodeString(-11621,-32642));
            
                try {
                    // A capability string found on the layer definition is copied up to the layer
                    // object, and a key is removed from the definition, so the value is stored
                    // once at layer level.
                    if (layerCapabilities != null)  {
                        layerJSON.put(decodeString(-11542,-29634), layerCapabilities);
                        layerDefJSON.remove(decodeString(-11632,16432));
                    }
                } catch (Exception e) {throw e;}
            
                try {
                    // The presence of one key on the layer marks it with a true flag.
                    if(layerJSON.has(decodeString(-11579,12538))) {
                        layerJSON.put(decodeString(-11553,10268), true);
                    }
                } catch (Exception e) {throw e;}
            }
        } catch (Exception ex) {
            logger.severe(ex.getMessage());
            throw ex;
        }
        finally {
            try {
                if (connection != null) {
                    connection.close();
                }            
            } catch (Exception ex) {
                logger.severe(ex.getMessage());
            }            
        }
        
        // When this flag is set but the nested service object lacks a given key, a second flag is
        // removed. That removal skips the synchronized-layer pass after registration, which tests
        // the same key.
        if(svcJSON.optBoolean(decodeString(-11538,-7694))) {
            serviceJSON = svcJSON.getJSONObject(decodeString(-11567,-12678)); 
            try {
                if(!serviceJSON.has(decodeString(-11623,-14208))) {
                    svcJSON.remove(decodeString(-11539,29845));
                }
            } catch (Exception e) {throw e;}
        }

        /////////////////////////////////////////////////////////////////////
        MetadataUtil metadataUtil = new MetadataUtil();
        try {
            // Metadata collection runs unless a flag opts out. It receives sdp, which is set only
            // on the layer-supplied path.
            if(!svcJSON.optBoolean(decodeString(-11629,-765),false)) {
                 metadataUtil.collectMetadata(tid, serviceName, svcJSON, sdp);
            }
        } catch (Exception e) {throw e;}   
        // This key is dropped after the metadata step, so it is not part of what
        // Initializer.createFeatureService stores.
        svcJSON.remove(decodeString(-11546,24057));
        /////////////////////////////////////////////////////////////////////        
        
        Initializer.createFeatureService(tid, svcJSON);              
        // After registration, each listed synchronized service is looked up by name and
        // deep-copied, so the catalogue copy is untouched until editService saves it. For each of
        // its layers, the primary source layer id selects the matching layer in this new service,
        // and two string values present there are copied across. Names with no registered service
        // are skipped.
        if(svcJSON.optBoolean(decodeString(-11539,29845))) {
            serviceJSON = svcJSON.getJSONObject(decodeString(-11567,-12678)); 
            if(serviceJSON.has(decodeString(-11534,4153))) {
                JSONArray synchronizedLayersJSONArray = serviceJSON.getJSONArray(decodeString(-11534,4153)); 
                for(int i=0; i<synchronizedLayersJSONArray.length(); ++i) {
                    JSONObject synchronizedLayerJSON = synchronizedLayersJSONArray.getJSONObject(i);
                    String synchronizedLayerServiceName = synchronizedLayerJSON.getString(decodeString(-11633,-2459)); 
                    JSONObject synchronizedLayerServiceJSON = Initializer.getService(tid, synchronizedLayerServiceName);                    
                    if(synchronizedLayerServiceJSON != null) {
                        synchronizedLayerServiceJSON = JSONUtility.deepCopy(synchronizedLayerServiceJSON);  
                        JSONObject synchronizedLayersDefJSON = synchronizedLayerServiceJSON.getJSONObject(SERVICE_DEF_NAME);
                        JSONArray synchronizedLayerIdArray = synchronizedLayerServiceJSON.getJSONArray(decodeString(-11617,-17838));
                        for(int j=0; j<synchronizedLayerIdArray.length(); ++j) {
                            JSONObject synchronizedLayerDefJSON = synchronizedLayersDefJSON.getJSONObject(synchronizedLayerIdArray.getString(j)).getJSONObject(decodeString(-11526,-25252));
                            // The id is turned into a String because the keys of the layers object
                            // are strings.
                            String layerId = String.valueOf(ViewLyrDefUtil.getPrimarySourceLayerId(synchronizedLayerDefJSON.getJSONObject(decodeString(-11555,-5171))));
                            JSONObject backboneJSON = layersJSON.getJSONObject(layerId).getJSONObject(decodeString(-11526,-25252));
                            try {
                                if(backboneJSON.has(decodeString(-11636,-31344))) {
                                    synchronizedLayerDefJSON.put(decodeString(-11631,-2761), backboneJSON.getString(decodeString(-11631,-2761)));
                                }
                            } catch (Exception e) {throw e;}
                            try {
                                if(backboneJSON.has(decodeString(-11551,10499))) {
                                    synchronizedLayerDefJSON.put(decodeString(-11525,-31767), backboneJSON.getString(decodeString(-11525,-31767)));
                                }
                            } catch (Exception e) {throw e;}
                        }
                        Initializer.editService(tid, synchronizedLayerServiceName, synchronizedLayerServiceJSON);    
                    }
                }//for(int i=0; i<synchronizedLayersJSONArray.length(); ++i)                
            }
        }
        
        // A fresh object with a single true value is returned; the registered definition is not
        // echoed back.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(decodeString(-11627,-24061), true);
        return jsonObject;
    }
    
    /**
     * Clones an existing service's definition under a new name into a fixed template, registers
     * it, then adds template layers that point back at the source service.
     */
    private JSONObject createLocationTrackingService(String tId, JSONObject createSpecJSON, String token, String referer) throws Exception {
        String inServiceName = Util.optString(createSpecJSON, decodeString(-11620,-11988)); 
        if(inServiceName == null)
            throw new JavaSDSException(SDSErrorCodes.LOCATION_TRACKING_SERVICE_NAME_NOT_PRESENT.getCode(), 
              messages.getString(decodeString(-11618,-3832)), null); 
        try {
            ///////////////////////////////////////////////////////////////////////////
            if (inServiceName.indexOf(decodeString(-11622,-12649)) >= 0) {
                inServiceName = inServiceName.substring(inServiceName.indexOf(decodeString(-11571,-2057)) +
                  decodeString(-11571,-2057).length(), inServiceName.length());
            }
            else if (inServiceName.indexOf(decodeString(-11563,-23796)) >= 0) {
                inServiceName = inServiceName.substring(inServiceName.indexOf(decodeString(-11548,1259)) +
                  decodeString(-11548,1259).length(), inServiceName.length());
            }
        } catch (Exception e) {throw e;}
        ///////////////////////////////////////////////////////////////////////////
         
        String newServiceName = Util.optString(createSpecJSON, decodeString(-11633,-2459)); 
        if(newServiceName == null)
            throw new JavaSDSException(SDSErrorCodes.SERVICE_DEFINITION_MUST_INCLUDE_NAME.getCode(),
              messages.getString(decodeString(-11557,10174)), null); 
        // The new name is normalized before use, so the registered name, the layer addition and
        // the returned result all refer to the same form.
        newServiceName  = Util.normalizeServiceName(newServiceName);
        // The source service must already exist; otherwise UnsupportedUriException is thrown
        // before anything is created.
        JSONObject jsonObject = Initializer.getService(tId, inServiceName);  
        if (jsonObject == null)
            throw new UnsupportedUriException();
        jsonObject = jsonObject.getJSONObject(decodeString(-11567,-12678)); 
        // Deep copying keeps the rename and later edits off the catalogue's own copy of the source
        // definition.
        JSONObject serviceDefinitionJSON = JSONUtility.deepCopy(jsonObject);
        serviceDefinitionJSON.put(decodeString(-11633,-2459), newServiceName); 
        JSONObject templateJSON = new JSONObject 
          (templates.getString(decodeString(-11578,25372))); 
        // The template's own nested service object is replaced by the renamed copy. Several flags
        // and a fixed capability string are then set at top level, along with one flag inside a
        // nested object.
        templateJSON.remove(decodeString(-11567,-12678)); 
        templateJSON.put(decodeString(-11567,-12678), serviceDefinitionJSON); 
        templateJSON.put(decodeString(-11575,-21799), true); 
        templateJSON.put(decodeString(-11556,17352), decodeString(-11522,-13655));  
        templateJSON.put(decodeString(-11531,-9888), true);
        templateJSON.put(decodeString(-11573,21650), true); 
        templateJSON.getJSONObject(decodeString(-11584,26571)).put(decodeString(-11565,-19654), true); 

        // The service must be registered before layers can be added to it by name.
        JSONObject result = createInternalFeatureService(tId, templateJSON);
        //Now add layers to the service
        String layerTemplateFilePath = decodeString(-11550,-6309);  
        String layerTemplateText = templates.getString(layerTemplateFilePath);  
        JSONObject layerDefinitionJSON = new JSONObject(layerTemplateText);
        JSONArray layerArray = layerDefinitionJSON.getJSONArray(decodeString(-11535,6801));  
        for(int i=0; i<layerArray.length(); ++i) {
            JSONObject layerJSON = layerArray.getJSONObject(i);    
            JSONObject layerDefinition = layerJSON.getJSONObject(decodeString(-11526,-25252));  
            // Every layer template gets the stripped source service name in a nested object, which
            // ties the new layers to the source service.
            layerDefinition.getJSONObject(decodeString(-11569,-222)).put(decodeString(-11564,-11041), inServiceName);  
        }
        // Layers are added using the caller's token; all other optional arguments are null or
        // false.
        new AdminFeatureServiceResource().addToDefinition(null, null, token, null, null, null, false, null, false, 
          tId, newServiceName, layerDefinitionJSON);
        
        // The true value is added to the object returned by createInternalFeatureService, so both
        // creation calls report the same shape.
        result.put(decodeString(-11627,-24061), true);
        return result;
    }

    /**
     * Builds a service from a fixed template and a caller-named datasource, registers it, adds two
     * template layers, then sets a flag on the stored definition under lock. If a step fails after
     * registration, the new service is deleted.
     */
    private JSONObject createTemplatedFeatureService(String tId, JSONObject createSpecJSON) throws Exception { 
        JSONObject outputResult = new JSONObject(); 
        String newServiceName = null;
        try {      
            createSpecJSON.remove(decodeString(-11523,-30930));  
            JSONObject serviceJSON = createSpecJSON.getJSONObject(decodeString(-11560,-32715));  
            newServiceName = Util.optString(serviceJSON, decodeString(-11574,-4030));  
            if(newServiceName == null)
                throw new JavaSDSException(SDSErrorCodes.SERVICE_DEFINITION_MUST_INCLUDE_NAME.getCode(),
                  messages.getString(decodeString(-11543,-24620)), null); 
            newServiceName = Util.normalizeServiceName(newServiceName);
        
            JSONObject inputDatasource = serviceJSON.getJSONObject(decodeString(-11549,387));        
            // The datasource must contain a nested optional object with a name; a missing object
            // raises the datasource error code, and a missing name makes getString throw.
            JSONObject templatedDatasource = inputDatasource.optJSONObject(decodeString(-11626,1465));  
            if(templatedDatasource == null) 
                throw new JavaSDSException(SDSErrorCodes.SERVICE_DEFINITION_MUST_INCLUDE_DATASOURCE.getCode(),
                  messages.getString(decodeString(-11544,24546)), null); 
            String datasourceName = templatedDatasource.getString(decodeString(-11633,-2459));  
            String inputTemplateText = templates.getString(decodeString(-11576,-19861));     
            JSONObject inputTemplateJSON = new JSONObject(inputTemplateText);
            JSONObject templateServiceDefinitionJSON = inputTemplateJSON.getJSONObject(decodeString(-11567,-12678));  
            templateServiceDefinitionJSON.put(decodeString(-11633,-2459), newServiceName);  
            // The template is filled with the new service name and the datasource name, plus a
            // fixed string and the integer 50 at top level.
            templateServiceDefinitionJSON.getJSONObject(decodeString(-11581,6057)).optJSONObject(decodeString(-11582,-7865)).put(decodeString(-11633,-2459), datasourceName);  
            inputTemplateJSON.put(decodeString(-11545,-17858), decodeString(-11521,-7452));  
            inputTemplateJSON.put(decodeString(-11554,29457), 50);  
            outputResult = createInternalFeatureService(tId, inputTemplateJSON);
        
            //Now add layers to the service
            String layerTemplateText = templates.getString(decodeString(-11568,-2406)); 
            String layerTextForService = templates.getString(decodeString(-11547,-19511));        
            JSONObject layerDefinitionJSON1 = new JSONObject(layerTemplateText);
            JSONObject layerDefinitionJSON2 = new JSONObject(layerTextForService);
            // The two layer templates are kept in a fixed order because input layers are matched
            // to them by position.
            JSONArray layerArray = new JSONArray();
            layerArray.put(layerDefinitionJSON1);
            layerArray.put(layerDefinitionJSON2);        
            JSONArray inputLayerArray = createSpecJSON.optJSONArray(decodeString(-11527,-25540));  
            // The time info of the i-th input layer goes into the i-th template layer. The loop
            // stops after two layers or at the first input entry that is not an object. Example:
            // three input layers use only the first two, and one input layer changes only the
            // first template.
            if(inputLayerArray!=null && inputLayerArray.length()!=0) {
                for(int i=0; i<layerArray.length(); ++i) {
                    JSONObject inputLayerJSON = inputLayerArray.optJSONObject(i);
                    if(inputLayerJSON == null) break;
                    JSONObject layerJSON = layerArray.getJSONObject(i).optJSONObject(decodeString(-11532,3215));  
                    JSONObject inputLayerDefinitionJSON = inputLayerJSON.optJSONObject(decodeString(-11526,-25252));  
                    if(inputLayerDefinitionJSON != null) {
                        JSONObject timeInfoJSON = inputLayerDefinitionJSON.optJSONObject(decodeString(-11524,-5547));  
                        if(timeInfoJSON != null)
                            layerJSON.put(decodeString(-11624,-16546), timeInfoJSON);  
                    }
                }
            }
            /////////////////////////////////////////////////////////////////////////
        
            JSONObject layerDefinitionJSON = new JSONObject();
            layerDefinitionJSON.put(decodeString(-11535,6801), layerArray);  
            // Unlike the location-tracking path, no token is passed when the layers are added.
            new AdminFeatureServiceResource().addToDefinition(null, null, null, null, null, null, false, null, false, 
              tId, newServiceName, layerDefinitionJSON);

            // The stored definition is deep-copied so the flag is set on a private copy. The lock
            // is taken before editService saves it.
            JSONObject svcJSON = Initializer.getService(tId, newServiceName);            
            svcJSON = JSONUtility.deepCopy(svcJSON);
            //Make sure to lock the service before editing
            Initializer.lockService(tId, newServiceName);
            svcJSON.put(decodeString(-11552,-22968), true); 
            Initializer.editService(tId, newServiceName, svcJSON);
        } catch (Exception e) {
            // Deletion happens only when outputResult holds a true value under the checked key and
            // a name was read. The original exception is rethrown after cleanup.
            if(outputResult.optBoolean(decodeString(-11625,21784)) && newServiceName!=null)
                try {
                    deleteFeatureService(tId, newServiceName);
                } catch (Exception ex) {throw ex;}
            throw e;
        } finally {
            // The unlock runs on every exit, success or failure, which pairs it with lockService
            // above.
            Initializer.unlockService(tId, newServiceName);    
        }        
        return outputResult;
    }
    
    /**
     * Passes false as the third argument to Initializer.deleteFeatureService.
     */
    public void deleteFeatureService(String tid, String serviceName) throws Exception {
        Initializer.deleteFeatureService(tid, serviceName, false);
    }

/**
 * One table entry, decoded once while the class initializes.
 */
private static final String decodedKey;
/**
 * Raw table entries filled by the static initializer; decodeString reads them by index.
 */
private static final String[] encodedStrings;
/**
 * Lazy cache with one slot per raw entry. Each slot stays null until decodeString first decodes
 * that index.
 */
private static final String[] decodedStrings;
static {
    // Two data strings are each parsed as a sequence of chunks, where every chunk after the first
    // is preceded by one character holding its length. Every character of a chunk is XORed with
    // key^mask, where the mask cycles through seven values by position within the chunk. Example:
    // in the first part, position 8 uses mask 99, giving 35^99 = 64.
    String[] strings = new String[83];
    int count = 0;
    String data = "";
    int dataLength = "".length();
    char chunkLength = '\u0013';
    int position = -1;
    int key = 35;
    boolean secondPart = false;
    //Each chunk is preceded by its length; the first length is given above.
    while (true) {
        // position starts at -1 and moves forward one step before each chunk, skipping the length
        // character that precedes it.
        position++;
        char[] chars = data.substring(position, position + chunkLength).toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 112;
                    break;
                case 1:
                    mask = 99;
                    break;
                case 2:
                    mask = 42;
                    break;
                case 3:
                    mask = 77;
                    break;
                case 4:
                    mask = 22;
                    break;
                case 5:
                    mask = 17;
                    break;
                default:
                    mask = 125;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
        } while (index < chars.length);
        // Each decoded chunk fills the next table slot in order, so table indexes follow chunk
        // order across both parts.
        strings[count++] = new String(chars).intern();
        // If data remains after the chunk, the next character is read as the following chunk's
        // length.
        if ((position += chunkLength) < dataLength) {
            chunkLength = data.charAt(position);
            continue;
        }
        // After the first part runs out, the same loop restarts on a second data string with key 7
        // and a first chunk length of 9. The loop ends once the second part is exhausted.
        if (secondPart) {
            break;
        }
        data = "";
        dataLength = "".length();
        chunkLength = '\t';
        position = -1;
        key = 7;
        secondPart = true;
    }
    // The tables are assigned before decodeString is first called, because the key, the bundle
    // names and the logger setup all depend on lookups into them.
    encodedStrings = strings;
    decodedStrings = new String[83];
    decodedKey = decodeString(-11537, 13180);
    messages = ResourceBundle.getBundle(decodeString(-11536, -30050));
    templates = ResourceBundle.getBundle(decodeString(-11530, -174));
    logger = Logger.getLogger(AdminServicesResource.class.getName());
}

/**
 * Maps id to a table slot with (id ^ 0xffffd2dd) & 0xffff, decodes that slot once and caches it.
 * Example: -11537 is 0xD2EF in its low 16 bits, and 0xD2EF ^ 0xD2DD = 0x32, so slot 50. Any id
 * that maps outside 0..82 throws ArrayIndexOutOfBoundsException.
 */
private static String decodeString(int id, int key) {
    int index = (id ^ 0xffffd2dd) & 0xffff;
    if (decodedStrings[index] == null) {
        char[] chars = encodedStrings[index].toCharArray();
        int seed;
        // The low byte of the entry's first character selects a seed from a 256-case table. Values
        // 0 to 254 are listed and 255 falls to the default.
        switch (chars[0] & 0xff) {
            case 0: seed = 107; break;
            case 1: seed = 110; break;
            case 2: seed = 139; break;
            case 3: seed = 19; break;
            case 4: seed = 111; break;
            case 5: seed = 232; break;
            case 6: seed = 235; break;
            case 7: seed = 126; break;
            case 8: seed = 114; break;
            case 9: seed = 50; break;
            case 10: seed = 210; break;
            case 11: seed = 130; break;
            case 12: seed = 201; break;
            case 13: seed = 99; break;
            case 14: seed = 45; break;
            case 15: seed = 32; break;
            case 16: seed = 211; break;
            case 17: seed = 30; break;
            case 18: seed = 54; break;
            case 19: seed = 20; break;
            case 20: seed = 63; break;
            case 21: seed = 134; break;
            case 22: seed = 190; break;
            case 23: seed = 43; break;
            case 24: seed = 222; break;
            case 25: seed = 196; break;
            case 26: seed = 231; break;
            case 27: seed = 209; break;
            case 28: seed = 246; break;
            case 29: seed = 154; break;
            case 30: seed = 98; break;
            case 31: seed = 145; break;
            case 32: seed = 65; break;
            case 33: seed = 233; break;
            case 34: seed = 170; break;
            case 35: seed = 205; break;
            case 36: seed = 187; break;
            case 37: seed = 146; break;
            case 38: seed = 9; break;
            case 39: seed = 183; break;
            case 40: seed = 156; break;
            case 41: seed = 67; break;
            case 42: seed = 75; break;
            case 43: seed = 33; break;
            case 44: seed = 221; break;
            case 45: seed = 140; break;
            case 46: seed = 24; break;
            case 47: seed = 120; break;
            case 48: seed = 4; break;
            case 49: seed = 49; break;
            case 50: seed = 250; break;
            case 51: seed = 200; break;
            case 52: seed = 46; break;
            case 53: seed = 38; break;
            case 54: seed = 185; break;
            case 55: seed = 248; break;
            case 56: seed = 181; break;
            case 57: seed = 133; break;
            case 58: seed = 163; break;
            case 59: seed = 3; break;
            case 60: seed = 152; break;
            case 61: seed = 88; break;
            case 62: seed = 182; break;
            case 63: seed = 40; break;
            case 64: seed = 220; break;
            case 65: seed = 103; break;
            case 66: seed = 153; break;
            case 67: seed = 129; break;
            case 68: seed = 96; break;
            case 69: seed = 104; break;
            case 70: seed = 251; break;
            case 71: seed = 184; break;
            case 72: seed = 106; break;
            case 73: seed = 150; break;
            case 74: seed = 118; break;
            case 75: seed = 68; break;
            case 76: seed = 212; break;
            case 77: seed = 36; break;
            case 78: seed = 90; break;
            case 79: seed = 108; break;
            case 80: seed = 216; break;
            case 81: seed = 226; break;
            case 82: seed = 197; break;
            case 83: seed = 105; break;
            case 84: seed = 57; break;
            case 85: seed = 164; break;
            case 86: seed = 53; break;
            case 87: seed = 10; break;
            case 88: seed = 11; break;
            case 89: seed = 166; break;
            case 90: seed = 123; break;
            case 91: seed = 172; break;
            case 92: seed = 159; break;
            case 93: seed = 138; break;
            case 94: seed = 25; break;
            case 95: seed = 174; break;
            case 96: seed = 71; break;
            case 97: seed = 227; break;
            case 98: seed = 180; break;
            case 99: seed = 29; break;
            case 100: seed = 225; break;
            case 101: seed = 168; break;
            case 102: seed = 16; break;
            case 103: seed = 253; break;
            case 104: seed = 194; break;
            case 105: seed = 8; break;
            case 106: seed = 223; break;
            case 107: seed = 193; break;
            case 108: seed = 87; break;
            case 109: seed = 48; break;
            case 110: seed = 135; break;
            case 111: seed = 234; break;
            case 112: seed = 94; break;
            case 113: seed = 171; break;
            case 114: seed = 199; break;
            case 115: seed = 18; break;
            case 116: seed = 214; break;
            case 117: seed = 1; break;
            case 118: seed = 91; break;
            case 119: seed = 27; break;
            case 120: seed = 241; break;
            case 121: seed = 82; break;
            case 122: seed = 17; break;
            case 123: seed = 244; break;
            case 124: seed = 147; break;
            case 125: seed = 122; break;
            case 126: seed = 51; break;
            case 127: seed = 28; break;
            case 128: seed = 131; break;
            case 129: seed = 76; break;
            case 130: seed = 113; break;
            case 131: seed = 35; break;
            case 132: seed = 192; break;
            case 133: seed = 228; break;
            case 134: seed = 14; break;
            case 135: seed = 202; break;
            case 136: seed = 169; break;
            case 137: seed = 64; break;
            case 138: seed = 31; break;
            case 139: seed = 148; break;
            case 140: seed = 41; break;
            case 141: seed = 188; break;
            case 142: seed = 142; break;
            case 143: seed = 178; break;
            case 144: seed = 83; break;
            case 145: seed = 6; break;
            case 146: seed = 245; break;
            case 147: seed = 89; break;
            case 148: seed = 141; break;
            case 149: seed = 124; break;
            case 150: seed = 255; break;
            case 151: seed = 37; break;
            case 152: seed = 206; break;
            case 153: seed = 165; break;
            case 154: seed = 100; break;
            case 155: seed = 121; break;
            case 156: seed = 179; break;
            case 157: seed = 173; break;
            case 158: seed = 240; break;
            case 159: seed = 143; break;
            case 160: seed = 15; break;
            case 161: seed = 219; break;
            case 162: seed = 47; break;
            case 163: seed = 243; break;
            case 164: seed = 144; break;
            case 165: seed = 79; break;
            case 166: seed = 42; break;
            case 167: seed = 74; break;
            case 168: seed = 7; break;
            case 169: seed = 86; break;
            case 170: seed = 237; break;
            case 171: seed = 175; break;
            case 172: seed = 73; break;
            case 173: seed = 127; break;
            case 174: seed = 236; break;
            case 175: seed = 160; break;
            case 176: seed = 189; break;
            case 177: seed = 95; break;
            case 178: seed = 0; break;
            case 179: seed = 2; break;
            case 180: seed = 254; break;
            case 181: seed = 115; break;
            case 182: seed = 62; break;
            case 183: seed = 229; break;
            case 184: seed = 59; break;
            case 185: seed = 204; break;
            case 186: seed = 137; break;
            case 187: seed = 22; break;
            case 188: seed = 23; break;
            case 189: seed = 203; break;
            case 190: seed = 117; break;
            case 191: seed = 218; break;
            case 192: seed = 149; break;
            case 193: seed = 52; break;
            case 194: seed = 162; break;
            case 195: seed = 101; break;
            case 196: seed = 112; break;
            case 197: seed = 157; break;
            case 198: seed = 247; break;
            case 199: seed = 125; break;
            case 200: seed = 208; break;
            case 201: seed = 84; break;
            case 202: seed = 136; break;
            case 203: seed = 5; break;
            case 204: seed = 70; break;
            case 205: seed = 116; break;
            case 206: seed = 102; break;
            case 207: seed = 242; break;
            case 208: seed = 58; break;
            case 209: seed = 151; break;
            case 210: seed = 249; break;
            case 211: seed = 167; break;
            case 212: seed = 132; break;
            case 213: seed = 78; break;
            case 214: seed = 161; break;
            case 215: seed = 85; break;
            case 216: seed = 109; break;
            case 217: seed = 155; break;
            case 218: seed = 21; break;
            case 219: seed = 215; break;
            case 220: seed = 66; break;
            case 221: seed = 61; break;
            case 222: seed = 81; break;
            case 223: seed = 224; break;
            case 224: seed = 56; break;
            case 225: seed = 195; break;
            case 226: seed = 217; break;
            case 227: seed = 13; break;
            case 228: seed = 252; break;
            case 229: seed = 198; break;
            case 230: seed = 39; break;
            case 231: seed = 207; break;
            case 232: seed = 55; break;
            case 233: seed = 44; break;
            case 234: seed = 26; break;
            case 235: seed = 128; break;
            case 236: seed = 80; break;
            case 237: seed = 191; break;
            case 238: seed = 230; break;
            case 239: seed = 97; break;
            case 240: seed = 92; break;
            case 241: seed = 93; break;
            case 242: seed = 186; break;
            case 243: seed = 60; break;
            case 244: seed = 34; break;
            case 245: seed = 177; break;
            case 246: seed = 77; break;
            case 247: seed = 238; break;
            case 248: seed = 12; break;
            case 249: seed = 72; break;
            case 250: seed = 213; break;
            case 251: seed = 239; break;
            case 252: seed = 69; break;
            case 253: seed = 158; break;
            case 254: seed = 119; break;
            default: seed = 176; break;
        }
        // The low byte of key minus the seed, wrapped into 0..255, seeds the even positions. Bits
        // 8 to 15 of key do the same for odd positions. Example: key 13180 is 0x337C, so the
        // inputs are 124 and 51 before the seed is subtracted.
        int evenKey = (key & 0xff) - seed;
        if (evenKey < 0) {
            evenKey += 256;
        }
        int oddKey = ((key & 0xffff) >>> 8) - seed;
        if (oddKey < 0) {
            oddKey += 256;
        }
        // Even and odd positions each keep a running 8-bit key. After each character, that key is
        // rotated right by three bits and XORed with the decoded character, so characters must be
        // processed in order. Example: a key of 1 rotates to 32.
        for (int i = 0; i < chars.length; i++) {
            if (i % 2 == 0) {
                chars[i] = (char) (chars[i] ^ evenKey);
                evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
            } else {
                chars[i] = (char) (chars[i] ^ oddKey);
                oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
            }
        }
        // The decoded result is cached per slot, so later calls with the same id return the cached
        // string and ignore their key argument.
        decodedStrings[index] = new String(chars).intern();
    }

    return decodedStrings[index];
}
}
