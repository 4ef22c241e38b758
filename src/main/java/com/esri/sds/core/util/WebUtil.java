/*
 * Builds the JSON capability flags that describe a layer to web clients, summarizes a service's
 * layers with their combined definition queries, and turns query geometry text plus spatial
 * references into a projected geometry. Most flags come from the SpatialDialect that the
 * SpatialDialectProvider picks for the layer's geometry field, mixed with fixed values and JSON
 * templates read from a config bundle. Definition queries are gathered by walking from a view
 * layer up through its source layers via Initializer.getLayer and merging each level's standard
 * and non-standard parts. Geometry input is parsed by getGeometryParameters and then projected by
 * transform into the table's spatial reference. Most JSON keys, bundle names and message keys are
 * produced at run time by decode, which reads a string table filled in the static initializer and
 * caches each result.
 */
package com.esri.sds.core.util;

import com.esri.core.geometry.DatumTransformation;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.OperatorProject;
import com.esri.core.geometry.ProjectionTransformation;
import com.esri.core.geometry.SpatialReference;
import com.esri.sds.SpatialDialect;
import com.esri.sds.SpatialDialectProvider;
import com.esri.sds.core.Initializer;
import com.esri.sds.featurereader.FeatureReader;
import com.esri.sds.util.JavaSDSException;
import com.esri.sds.util.Pair;
import com.esri.sds.util.SDSErrorCodes;
import com.esri.sds.util.Util;
import com.esri.sds.util.ViewDefinitionUtil;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebUtil {

  /**
   * Seven XOR values applied in a repeating cycle by unpackStrings, so character i of a chunk is
   * XORed with entry i % 7.
   */
  private final static int[] stringMask = {11, 51, 19, 13, 17, 123, 10};

  /**
   * Has 256 entries, one for each possible byte value, because decode indexes it with the low byte
   * of a string's first character.
   */
  private final static int[] rotatorTable = {
      217, 103, 30, 57, 66, 228, 208, 89, 145, 223,
      78, 54, 55, 193, 122, 2, 137, 43, 29, 51,
      167, 40, 65, 225, 41, 8, 171, 19, 81, 179,
      98, 106, 28, 59, 196, 6, 199, 144, 194, 69,
      135, 164, 175, 202, 77, 230, 112, 251, 116, 165,
      14, 42, 64, 7, 90, 76, 123, 3, 127, 212,
      100, 121, 109, 213, 192, 67, 235, 87, 46, 20,
      74, 26, 189, 226, 185, 178, 47, 25, 105, 115,
      48, 12, 38, 101, 16, 17, 104, 10, 166, 129,
      197, 245, 61, 119, 37, 163, 247, 134, 13, 180,
      153, 238, 195, 205, 151, 95, 177, 216, 113, 218,
      56, 96, 23, 39, 44, 53, 108, 75, 1, 232,
      188, 128, 237, 222, 224, 239, 62, 125, 148, 111,
      214, 198, 246, 252, 45, 24, 154, 93, 124, 11,
      170, 160, 79, 83, 63, 254, 22, 58, 52, 176,
      138, 187, 86, 94, 91, 99, 71, 206, 242, 120,
      186, 174, 173, 117, 210, 21, 85, 183, 169, 107,
      114, 244, 18, 97, 82, 15, 132, 221, 33, 250,
      131, 35, 32, 215, 229, 159, 49, 240, 233, 60,
      146, 253, 9, 156, 130, 31, 110, 143, 0, 190,
      220, 118, 126, 204, 70, 200, 219, 84, 255, 155,
      68, 80, 248, 158, 92, 152, 209, 141, 88, 136,
      149, 203, 168, 147, 182, 201, 150, 5, 157, 4,
      184, 133, 50, 139, 72, 142, 73, 172, 140, 34,
      102, 161, 207, 227, 243, 249, 234, 231, 162, 181,
      27, 241, 211, 36, 236, 191};

  /**
   * Fixed at 118 slots, so decode only accepts ids whose computed index falls between 0 and 117.
   */
  private final static String[] encodedStrings = new String[118];

  static {
    // The second call starts writing at the count returned by the first, so the two packed sources
    // fill one contiguous run of the table.
    int count = unpackStrings(encodedStrings, 0, "", 22);
    unpackStrings(encodedStrings, count, "", 4);
  }
  /**
   * Declared after the static block and before messages and config on purpose: static initializers
   * run in textual order, and decode needs both arrays in place before the bundle lookups below
   * call it.
   */
  private final static String[] decodedStrings = new String[encodedStrings.length];

  private final static Logger logger = Logger.getLogger(WebUtil.class.getName());
  /**
   * Supplies the message text used in the JavaSDSException instances thrown below, looked up by
   * keys that decode returns.
   */
  private final static ResourceBundle messages = ResourceBundle.getBundle(
      decode(30145, 15153));
  private final static ResourceBundle config = ResourceBundle.getBundle(
      decode(30091, -15995));

  /**
   * The config value is lower-cased with Locale.ENGLISH before parsing, so every key held here is
   * lower case and isReservedFieldNameInGdb must lower-case its input the same way to match.
   */
  private static final JSONObject reservedNames = new JSONObject(
      config.getString(decode(30122, 5968)).toLowerCase(Locale.ENGLISH));

  /**
   * One shared projection operator, reused by every transform call.
   */
  private static final OperatorProject projectOperator = OperatorProject
      .local();

  /**
   * Check if given String is blank
   * 
   * @param strToCheck
   * @return true if blank, false if otherwise
   */
  public static boolean isBlank(String strToCheck) {

    // Null and the empty string count as blank without scanning.
    if (strToCheck == null || strToCheck.length() == 0) {
      return true;
    }

    int intLen = strToCheck.length();
    // Returns false at the first non-whitespace character, so " \t" gives true while " a" gives
    // false on its second character.
    for (int i = 0; i < intLen; i++) {
      if (!Character.isWhitespace(strToCheck.charAt(i))) {
        return false;
      }
    }

    return true;
  }

  /**
   * Appends "supportsX" properties to the layer, dependent on the spatial dialect
   * 
   * @param convertedLayerDefinition
   * @param hasSupportedGeometryField
   * @param isDatabaseView
   * @param dialectProvider
   * @throws Exception
   */
  public static void putSupportsProperties(JSONObject convertedLayerDefinition,
      boolean hasSupportedGeometryField,
      boolean isDatabaseView, SpatialDialectProvider dialectProvider) throws Exception {
    // The dialect is chosen from the layer's geometry field type name and whether the layer has a
    // spatial reference precision descriptor; everything written below depends on this choice.
    SpatialDialect spatialDialect = dialectProvider.getDialect(Util.getGeometryFieldTypeName(
        convertedLayerDefinition),
        Util.hasSpatialReferencePrecisionDescriptor(convertedLayerDefinition));

    JSONObject capabilities;

    // Last-known-location views take a fixed capability template from config and two layer flags
    // forced to false, skipping all dialect-derived capabilities; only the shared part from the
    // data-type check onward still runs for them.
    if (isLastKnownLocationView(convertedLayerDefinition)) {
      capabilities = new JSONObject(config.getString(decode(30202, -31244)));

      convertedLayerDefinition.put(decode(30183, 5071), false);
      convertedLayerDefinition.put(decode(30129, 11628), false);
    } else {

      // Layers with a supported geometry field start from a config template; tables start from an
      // empty object and receive only the dialect-driven entries.
      if (hasSupportedGeometryField) {

        capabilities = new JSONObject(config.getString(decode(30128, -9857)));

        String geomType = Util.optString(convertedLayerDefinition, decode(30155, -29127));
        // A geometry layer without a geometry type is rejected, and the message is formatted with
        // the layer's name string.
        if (geomType == null) {
          throw new JavaSDSException(
              SDSErrorCodes.GEOMETRY_TYPE_REQUIRED.getCode(), MessageFormat.format(
              messages.getString(decode(30156, -10973)),
              convertedLayerDefinition.getString(decode(30173, -11994))), null);
        }

        // Three geometry types turn one template capability off, and a fourth turns another on;
        // any other type leaves the template values unchanged.
        if (geomType.equalsIgnoreCase(decode(30185, 24057))
            || geomType.equalsIgnoreCase(decode(30140, -14247))
            || geomType.equalsIgnoreCase(decode(30176, -981))) {
          capabilities.put(decode(30163, -10670), false);
        } else if (geomType.equalsIgnoreCase(decode(30100, -5699))) {
          capabilities.put(decode(30141, -5833), true);
        }
      } else {
        // table without geometry
        capabilities = new JSONObject();
      }

      capabilities.put(decode(30177, -32286), spatialDialect
          .supportsPaginationOnAggregatedQueries());
      capabilities.put(decode(30170, 24586), spatialDialect.supportsHavingClause());
      // True only when the query layer's filter properties lack a certain nested object and the
      // dialect supports LOD; the LOD argument is true for layers with no geometry field and false
      // for those with one.
      capabilities.put(decode(30138, 27802),
          (Util.getFilterPropertiesFromQueryLayer(convertedLayerDefinition).optJSONObject(
              decode(30089, 32681)) == null) && (Util.getGeometryField(convertedLayerDefinition) == null ? spatialDialect.supportsLod(true) : spatialDialect.supportsLod(false)));
      capabilities.put(decode(30180, -24246), spatialDialect
          .supportsLod(Util.getGeometryField(convertedLayerDefinition) == null ? true : false));
      capabilities.put(decode(30165, -6423), spatialDialect.supportsTopFeaturesQuery());
      capabilities.put(decode(30118, -26679), spatialDialect.supportsOnlyFSFieldsWithOrderBy());
      capabilities.put(decode(30164, -12161), spatialDialect.supportsPercentileStatistics());
      capabilities.put(decode(30175, -16185), spatialDialect.supportsQueryAttachments());
      capabilities.put(decode(30112, -19077), spatialDialect.supportsQueryDateBins());
      capabilities.put(decode(30110, -32437), spatialDialect.supportsQueryAttachmentsWithReturnUrl());
      capabilities.put(decode(30084, 25868), spatialDialect.supportsQueryAttachmentsCountOnly());
      capabilities.put(decode(30179, -17337), spatialDialect.supportsSqlExpression());
      capabilities.put(decode(30114, -32723), spatialDialect.supportsOutFieldSqlExpression());
      capabilities.put(decode(30101, 21932), true);

      capabilities.put(decode(30093, -27320), true);

      // Needs all three: caching enabled on the layer, dialect support for feature tile caching,
      // and not a database view.
      capabilities.put(decode(30102, 6276), Util.isLayerCacheEnabled(
          convertedLayerDefinition) && spatialDialect.supportsFeatureTileCache()
          && !isDatabaseView);

      capabilities.put(decode(30159, 29391), spatialDialect.supportsQueryAnalytic());
      capabilities.put(decode(30109, -9475), spatialDialect.supportsStatistics());
      capabilities.put(decode(30096, -31033), true);
      capabilities.put(decode(30080, 1145), true);
      capabilities.put(decode(30203, -26766), true);
      capabilities.put(decode(30103, -2802), true);
      capabilities.put(decode(30188, 18743), spatialDialect
          .supportsQueryWithReturnExtentOnly(Util.getGeometryType(convertedLayerDefinition)));
      // These four flags go on the layer itself rather than on capabilities; the statistics flag
      // uses the same key as the capability written just above, so both objects carry it.
      convertedLayerDefinition.put(decode(30143, 19861), spatialDialect.supportsCalculate());
      convertedLayerDefinition.put(decode(30109, -9475), spatialDialect.supportsStatistics());
      convertedLayerDefinition.put(decode(30151, -16801), spatialDialect.supportsAppend());
      convertedLayerDefinition.put(decode(30111, -2114), spatialDialect.getInfoInEstimates());

      // The supported formats are concatenated with an empty separator, so the stored value is one
      // string with no delimiter between formats.
      if(spatialDialect.supportsAppend()){
          convertedLayerDefinition.put(decode(30160, -30203),
                  String.join("", FeatureReader.layerLevelFormats));
      }

      // When query analytics are supported, a nested object with two dialect flags and one fixed
      // true is attached; otherwise an entry is removed from the layer.
      if (spatialDialect.supportsQueryAnalytic()) {
        JSONObject queryAnalytic = new JSONObject();
        queryAnalytic.put(decode(30167, 4112),
            spatialDialect.supportsPercentileAnalytic());
        queryAnalytic.put(decode(30201, 882),
            spatialDialect.supportsLinearRegression());
        queryAnalytic.put(decode(30097, -24745), true);
        convertedLayerDefinition.put(decode(30207, -28758), queryAnalytic);
      } else {
        convertedLayerDefinition.remove(decode(30108, 16024));
      }
      // Removed on every non-last-known-location layer, whichever analytic branch ran.
      convertedLayerDefinition.remove(decode(30142, -353));
    }

    Set<String> supportedSpatialDataTypes = dialectProvider.getSupportedSpatialDataTypes();
    // Uses the same key as the supportsCalculate entry written earlier, so if the provider
    // supports either of these two spatial data types, the dialect's answer is overwritten with
    // false.
    if (supportedSpatialDataTypes.contains(decode(30158, -21419)) || supportedSpatialDataTypes
        .contains(decode(30134, -19666))) {
      convertedLayerDefinition.put(decode(30143, 19861), false);
    }

    convertedLayerDefinition.put(decode(30187, 25612),
        spatialDialect.supportsRollbackOnFailureParameter());

    // The capabilities object is attached only after every branch above has finished filling it.
    convertedLayerDefinition.put(decode(30150, -23474), capabilities);
    convertedLayerDefinition.put(decode(30099, -1940), false);
    // The config value is parsed as a float, so a non-numeric setting makes this throw
    // NumberFormatException.
    convertedLayerDefinition.put(decode(30182, 25454), Float.valueOf(config.getString(
        decode(30104, -25029))));
    convertedLayerDefinition.put(decode(30144, -16533), true);
    convertedLayerDefinition.put(decode(30146, 15599),
        spatialDialect.supportsQuantizationEditMode());
    convertedLayerDefinition.put(decode(30119, 5255),
        spatialDialect.supportsAttachmentsByUploadId());
    convertedLayerDefinition.put(decode(30120, 30407), true);
    convertedLayerDefinition.put(decode(30095, -18019), true);
    convertedLayerDefinition.put(decode(30082, -10655), spatialDialect.supportsAdvancedQueries());
    convertedLayerDefinition.put(decode(30153, -3074), spatialDialect.syncCanReturnChanges());
    convertedLayerDefinition.put(decode(30088, -24962), decode(30126, -24167));
    convertedLayerDefinition
        .put(decode(30087, -15451), spatialDialect.supportsAsyncDelete());
    convertedLayerDefinition.put(decode(30147, -23993), true);
    convertedLayerDefinition
        .put(decode(30184, 25341), spatialDialect.supportsExceedsLimitStatistics());
    convertedLayerDefinition.put(decode(30123, 9710),
        spatialDialect.getSupportedSpatialRelationships());
    convertedLayerDefinition.put(decode(30107, 17989),
        spatialDialect.supportsAttachmentsResizing());
    convertedLayerDefinition.put(decode(30136, -14724), true);
    convertedLayerDefinition
        .put(decode(30186, 32540), spatialDialect.supportsAsyncCalculate());

    JSONArray supportedExportFormats = spatialDialect.getSupportedExportFormats();
    // The export-format entry is written only when the dialect returns a non-null array; otherwise
    // any existing value is kept.
    if (supportedExportFormats != null) {
      convertedLayerDefinition.put(decode(30090, -2587),
          Util.convertJSONArrayToString(supportedExportFormats));
    }

    JSONObject asyncApplyEditsOpts = convertedLayerDefinition.optJSONObject(decode(30174,
        26243));
    // The options are only updated when the layer already holds this nested object; none is
    // created here.
    if (asyncApplyEditsOpts != null) {
      asyncApplyEditsOpts.put(decode(30085, 31868),
          spatialDialect.supportsAsyncApplyEdits());
      asyncApplyEditsOpts
          .put(decode(30081, -3550), spatialDialect.supportsReturnEditResults());
    }
  }

  /**
   * Builds a new object of nine extract-changes flags, each read directly from the given dialect,
   * and leaves any layer definition untouched.
   */
  public static JSONObject getExtractChangesCapabilities(SpatialDialect spatialDialect) {

    JSONObject extractChanges = new JSONObject();
    extractChanges.put(decode(30148, 28025),
        spatialDialect.supportsExtractChangesReturnIdsOnly());
    extractChanges.put(decode(30189, -17842),
        spatialDialect.supportsExtractChangesReturnExtentOnly());
    extractChanges.put(decode(30124, -17886),
        spatialDialect.supportsExtractChangesReturnAttachments());
    extractChanges.put(decode(30121, 17749), spatialDialect.supportsExtractLayerQueries());
    extractChanges.put(decode(30161, -8731), spatialDialect.supportsExtractGeometry());
    extractChanges.put(decode(30113, -27745), spatialDialect.supportsExtractFeatureReturn());
    extractChanges.put(decode(30083, 405),
        spatialDialect.supportsExtractReturnHasGeometryUpdates());
    extractChanges.put(decode(30139, 8665), spatialDialect.supportsExtractFieldsToCompare());
    extractChanges.put(decode(30157, 31420), spatialDialect.supportsServerGens());

    return extractChanges;
  }

  /**
   * Returns true if the given input is a "last known location" view, as flagged in a nested
   * object of the layer definition
   * 
   * @param layerDefinition
   * @return
   */
  public static boolean isLastKnownLocationView(JSONObject layerDefinition) {

    boolean isLastKnownLocation = false;

    // A null definition counts as not a last-known-location view.
    if (layerDefinition != null) {
      // getJSONObject throws JSONException if the outer object is absent, while the inner one is
      // optional; optBoolean then defaults to false when its flag is missing.
      JSONObject nestedObject =
          layerDefinition.getJSONObject(decode(30191, 22014)).optJSONObject(
              decode(30162, 9246));
      if (nestedObject != null) {
        isLastKnownLocation =
            nestedObject.optBoolean(decode(30200, 656));
      }
    }

    return isLastKnownLocation;
  }

  /**
   * The match ignores case, because both the stored names and the input are lower-cased with
   * Locale.ENGLISH, which keeps locale-specific case rules from changing letters; a null field
   * name throws NullPointerException.
   */
  public static boolean isReservedFieldNameInGdb(String fieldName) {
           return reservedNames.has(fieldName.toLowerCase(Locale.ENGLISH));
    }

  /**
   * Removes some entries from the given service definition and adds two lists of layer
   * summaries to it, split by layer type. The same object is returned.
   * 
   * @param tid
   * @param serviceDefinition
   * @param isViewDefinitionQueryPossiblyNonStandard
   * @return
   * @throws Exception
   */
  public static JSONObject getOutputServiceDefinition(String tid, JSONObject serviceDefinition,
      boolean isViewDefinitionQueryPossiblyNonStandard) throws Exception {
    try {
      // The layer array is read before any entries are removed, so later removals do not affect
      // which layers are summarized.
      JSONArray layers = Util.getLayers(serviceDefinition);

      serviceDefinition.remove(decode(30130, 7493));
      serviceDefinition.remove(decode(30117, -27540));
      // A third entry is removed only when the definition has the checked key.
      if (serviceDefinition.has(decode(30132, -9910))) {
        serviceDefinition.remove(decode(30115, 284));
      }

      JSONArray matchingLayers = new JSONArray();
      JSONArray otherLayers = new JSONArray();

      // A null layer array leaves both output lists empty but still adds them to the definition.
      for (int i = 0; (layers != null) && (i < layers.length()); i++) {
        JSONObject outputLayer = new JSONObject();
        JSONObject layer = layers.getJSONObject(i);

        // Each summary is a new object holding the layer's integer id and name; getInt and
        // getString throw if the layer lacks them.
        outputLayer.put(decode(30125, -25248), layer.getInt(decode(30086, 932)));
        outputLayer.put(decode(30169, -9373), layer.getString(decode(30173, -11994)));

        Pair<String, String> definitionQueryPair = getCompleteDefinitionQuery(tid, layer,
            isViewDefinitionQueryPossiblyNonStandard);
        // When both queries exist they are joined into one string with a separator from decode;
        // when only one exists it is stored under a single shared key, so the two single-query
        // cases are not told apart in the output.
        if ((definitionQueryPair.x != null) && (definitionQueryPair.y != null)) {
          outputLayer.put(decode(30190, -14308), "" + definitionQueryPair.x
              + decode(30133, 14645) + definitionQueryPair.y + "");
        } else if (definitionQueryPair.x != null) {
          outputLayer.put(decode(30149, 3941), definitionQueryPair.x);
        } else if (definitionQueryPair.y != null) {
          outputLayer.put(decode(30149, 3941), definitionQueryPair.y);
        }

        // Layers are split by a case-insensitive comparison of a string property, and getString
        // throws if a layer has no such property.
        if (layer.getString(decode(30206, -19418)).equalsIgnoreCase(decode(30106, 7940))) {
          matchingLayers.put(outputLayer);
        } else {
          otherLayers.put(outputLayer);
        }
      }

      serviceDefinition.put(decode(30137, -2532), matchingLayers);
      serviceDefinition.put(decode(30178, 1814), otherLayers);
    } catch (Exception e) {
      throw e;
    }

    return serviceDefinition;
  }

  /**
   * Returns the definition queries of the given layer combined with those of its source
   * layers. The first value holds the standard query, the second one the possibly
   * non-standard query.
   *
   * @param tid
   * @param queryLayer
   * @param isViewDefinitionQueryPossiblyNonStandard
   * @return
   * @throws Exception
   */
  public static Pair<String, String> getCompleteDefinitionQuery(String tid,
      JSONObject queryLayer, boolean isViewDefinitionQueryPossiblyNonStandard) throws Exception {
    try {
      // A null layer gives a pair of two nulls, which also ends the recursion when a parent lookup
      // is fed nothing.
      if (queryLayer == null) {
        return new Pair<String, String>(null, null);
      }

      // A layer without the view flag contributes only its own definition query as the standard
      // part and never looks at source layers.
      if (!queryLayer.optBoolean(decode(30168, 3339), false)) {
        String definitionQuery = Util.optString(queryLayer, decode(30149, 3941));

        return new Pair<String, String>(definitionQuery, null);
      } else {
        String layerDefinitionQuery = Util.optString(queryLayer,
            decode(30171, -22911));

        String standardQuery = null;
        String nonStandardQuery = null;

        if (layerDefinitionQuery != null) {
          // The layer's query counts as standard unless the caller says view queries may be
          // non-standard and the layer's own flag is not set; for example, caller true with the
          // flag missing makes it non-standard.
          if (!isViewDefinitionQueryPossiblyNonStandard
              || queryLayer.optBoolean(decode(30172, 4174))) {
            standardQuery = layerDefinitionQuery;
          } else {
            nonStandardQuery = "" + layerDefinitionQuery + "";
          }
        }

        Pair<String, String> parentDefinitionQuery = null;

        // The parent is reached through two nested objects, and getJSONObject throws if either is
        // absent on a view layer.
        JSONObject parentQueryLayer = queryLayer.getJSONObject(decode(30116, 32028))
            .getJSONObject(decode(30094, -22161));
        // The source layer is fetched by the primary source service name and layer id; a null
        // result stops the walk here.
        JSONObject parentLayer = Initializer.getLayer(tid, ViewDefinitionUtil
            .getPrimarySourceServiceName(parentQueryLayer), ViewDefinitionUtil
            .getPrimarySourceLayerId(parentQueryLayer));
        if (parentLayer != null) {
          // Recursion climbs the chain of source layers until a non-view layer or a missing parent
          // is reached, and each level's result is merged into its child's.
          parentDefinitionQuery = getCompleteDefinitionQuery(tid, parentLayer,
              isViewDefinitionQueryPossiblyNonStandard);
        }

        Pair<String, String> pair = mergeQueries(parentDefinitionQuery,
            standardQuery, nonStandardQuery);

        return pair;
      }

    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Combines the given queries with those of the parent pair. A missing query is taken from the
   * parent, otherwise both are joined.
   *
   * @param parent
   * @param standardQuery
   * @param nonStandardQuery
   * @return
   */
  private static Pair<String, String> mergeQueries(Pair<String, String> parent,
      String standardQuery, String nonStandardQuery) {
    // A child's standard query is placed before its parent's: with child "A" and parent "B" the
    // result is "A", then a separator from decode, then "B"; a missing child query simply takes
    // the parent's.
    if ((parent != null) && (parent.x != null)) {
      if (standardQuery == null) {
        standardQuery = parent.x;
      } else {
        standardQuery = "" + standardQuery
            + decode(30127, -20514)
            + parent.x + "";
      }
    }

    // The non-standard part is merged the same way, independently of the standard part.
    if ((parent != null) && (parent.y != null)) {
      if (nonStandardQuery == null) {
        nonStandardQuery = parent.y;
      } else {
        nonStandardQuery = "" + nonStandardQuery
            + decode(30127, -20514)
            + parent.y + "";
      }
    }

    // A null parent leaves both queries unchanged.
    return new Pair<String, String>(standardQuery, nonStandardQuery);
  }

  /**
   * Given query parameters for geometry and inSR, creates the geometry and its spatial
   * reference.
   * <p>
   * A spatial reference on the geometry takes precedence, then inSR, and otherwise the layer's
   * spatial reference is used.
   * 
   * @param geometry
   * @param inSR
   * @param layer
   * @param featureServiceName
   * @return a pair containing the geometry and the spatial reference
   * @throws Exception the exception
   */
  public static Pair<Geometry, SpatialReference> getGeometryParameters(String geometry,
      String inSR, JSONObject layer, String featureServiceName) throws Exception {

    SpatialReference sr;
    JSONObject geo_json;

    try {
      // The geometry is first parsed as JSON; only when that fails is it read as plain text.
      geo_json = new JSONObject(geometry);

    } catch (JSONException e) {
      geo_json = new JSONObject();
      // Two tokens are stored as a pair of coordinates, four tokens as four named coordinate
      // values, and any other count is rejected as an invalid geometry; Double.valueOf throws
      // NumberFormatException on a token that is not a number.
      String[] tokens = geometry.split("");
      if (tokens.length == 2) {
        geo_json.put("", Double.valueOf(tokens[0]));
        geo_json.put("", Double.valueOf(tokens[1]));
      } else if (tokens.length == 4) {
        Double coord0 = Double.valueOf(tokens[0]);
        Double coord1 = Double.valueOf(tokens[1]);
        Double coord2 = Double.valueOf(tokens[2]);
        Double coord3 = Double.valueOf(tokens[3]);

        geo_json.put(decode(30131, 27354), coord0);
        geo_json.put(decode(30154, 30312), coord1);
        geo_json.put(decode(30092, 3900), coord2);
        geo_json.put(decode(30152, 15456), coord3);
      } else {
        throw new JavaSDSException(SDSErrorCodes.INVALID_GEOM.getCode(), messages.getString(decode(30166, 8736)), null);
      }
    }

    // A spatial reference carried inside the geometry JSON wins, provided it is present and not
    // JSON null.
    if (geo_json.has(decode(30105, -26481))
        && !geo_json.get(decode(30098, 15263)).equals(JSONObject.NULL)) {

      JSONObject jsonSR = geo_json.getJSONObject(decode(30098, 15263));
      sr = Util.getSpatialReference(logger, jsonSR);

      // The spatial reference entry is removed after reading, so it is not passed on when the
      // geometry is converted.
      geo_json.remove(decode(30098, 15263));

    } else if (inSR != null) {

      try {
        // inSR is tried first as a numeric id such as "4326"; text that is not an integer is
        // parsed as a spatial reference JSON object instead, and a JSONException propagates when
        // it is neither.
        int srId = Integer.parseInt(inSR);
        sr = SpatialDialect.getSpatialReference(srId);
      } catch (NumberFormatException e) {

        JSONObject jsonSR = new JSONObject(inSR);
        sr = Util.getSpatialReference(logger, jsonSR);
      }

    } else {
      // With no spatial reference on the geometry and no inSR, the layer's own spatial reference
      // is used.
      sr = Util.getLayerSpatialReference(logger, layer);
    }

    // The level check avoids building the concatenated message when FINER logging is off.
    if (logger.isLoggable(Level.FINER)) {
      logger.finer(featureServiceName + decode(30135, -26415) + geo_json);
    }

    // now convert JSON into Borg Geometry
    Geometry geom = Util.toBorgGeometry(geo_json);

    // A JSON geometry that cannot be converted is reported with the same invalid-geometry error as
    // a bad token count.
    if (geom == null) {
      throw new JavaSDSException(SDSErrorCodes.INVALID_GEOM.getCode(), messages.getString(decode(30166, 8736)), null);
    }

    return new Pair<Geometry, SpatialReference>(geom, sr);
  }

  /**
   * Given the query's geometry, inSR, it will transform the given geometry to be exactly the same
   * spatial reference as the spatial reference of the table's geometry column. (InSR represents the
   * spatial reference of the given geometry). NOTE: If inSR or tableSR is NULL, the geometry is
   * returned unchanged.
   * 
   * @param geom
   * @param tableSR
   * @param inSR
   * @param datumTransformation
   * @param service
   * @return the geometry transformed to the table's spatial reference
   * @throws Exception
   */
  public static Geometry transform(Geometry geom, SpatialReference tableSR, SpatialReference inSR,
      String datumTransformation, JSONObject service) throws Exception {

    if (geom == null) {
      return null;
    }

    // No projection happens when either reference is missing or both are equal, so the input
    // object is returned as is.
    if ((inSR == null) || (tableSR == null) || inSR.equals(tableSR)) {
      return geom;
    }

    // project the geometry
    ProjectionTransformation transform;
    // A datum transformation named by the caller takes precedence; otherwise one is looked up from
    // the service's configured transformations using the two geographic coordinate system ids.
    DatumTransformation datum = (datumTransformation != null) ? SpatialDialect
        .getDatumTransformation(datumTransformation) : Util.getDatumTransformation(
            Util.getDatumTransformations(service), inSR.getGCS().getID(), tableSR.getGCS()
                .getID());
    // Without a datum transformation the projection is built from the two spatial references
    // alone.
    if (datum == null) {
      transform = SpatialDialect.getProjectionTransformation(inSR, tableSR);
    } else {
      transform = SpatialDialect.getProjectionTransformation(inSR, tableSR, datum);
    }
    geom = projectOperator.execute(geom, transform, null);

    // A null result from the projection operator is reported as an error.
    if (geom == null) {
      throw new JavaSDSException(SDSErrorCodes.INVALID_GEOM.getCode(), messages.getString(decode(30181, 27267)), null);
    }

    return geom;
  }

  // Splits a packed string into masked chunks; every chunk after the first is preceded by its length
  private static int unpackStrings(String[] target, int count, String packed, int firstLength) {
    // Each chunk after the first is preceded by a single character holding its length, and the
    // method returns the next free index so a later call can continue the table from there.
    int pos = 0;
    int chunkLength = firstLength;
    while (true) {
      char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
      for (int i = 0; i < chars.length; i++) {
        chars[i] = (char) (chars[i] ^ stringMask[i % 7]);
      }
      target[count++] = new String(chars).intern();
      pos += chunkLength;
      if (pos >= packed.length()) {
        return count;
      }
      // The length character is read and skipped before the next chunk is cut.
      chunkLength = packed.charAt(pos);
      pos++;
    }
  }

  private static String decode(int id, int key) {
    // XOR with 0x758a maps an id to a table slot; for example 30080 (0x7580) gives 0x000a, slot
    // 10, and the id range used here gives slots up to 117.
    int index = (id ^ 0x758a) & 0xffff;
    String result = decodedStrings[index];
    // Each slot is decoded only once, then served from decodedStrings.
    if (result == null) {
      char[] enc = encodedStrings[index].toCharArray();
      // The low byte of the first encoded character selects the rotator value that offsets both
      // key bytes.
      int rotatorA = rotatorTable[enc[0] & 0xff];
      // The low 16 bits of the key are split into two bytes: for key 5968 (0x1750), xmodA is 0x50
      // and xmodB is 0x17.
      int xmodA = (key & 0xff);
      int xmodB = ((key & 0xffff) >>> 8);

      int x = xmodA - rotatorA;
      // Both differences are wrapped into 0 to 255, so 5 minus 10 becomes 251.
      if (x < 0) {
        x = 256 + x;
      }
      int y = xmodB - rotatorA;
      if (y < 0) {
        y = 256 + y;
      }

      // Even positions use stream byte x and odd positions use y; after each character both
      // streams rotate their byte right by three bits, kept in 8 bits, and XOR in the decoded
      // character, so each output depends on every earlier character in its stream.
      for (int i = 0; i < enc.length; i++) {
        int m = i % 2;
        if (m == 0) {
          enc[i] = (char) ((int) enc[i] ^ x);
          x = (((x >>> 3) | (x << 5)) ^ (int) enc[i]) & 0xff;
        } else {
          enc[i] = (char) ((int) enc[i] ^ y);
          y = (((y >>> 3) | (y << 5)) ^ (int) enc[i]) & 0xff;
        }
      }

      // The decoded string is interned before caching.
      result = new String(enc).intern();
      decodedStrings[index] = result;
    }
    return result;
  }
  public static int counter;
}
