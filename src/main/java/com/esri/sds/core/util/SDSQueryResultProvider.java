/*
 * Supplies renderer classification data by running SQL, built by a SpatialDialect, against one
 * table and filtered by a stored where clause. Each query method asks the dialect for a prepared
 * statement, executes it and maps the result columns into renderer records. Any failure is wrapped
 * in a RendererException with a method-specific error code, and the statement is closed in a
 * finally block. The connection, dialect, table name, field metadata and where clause are fixed at
 * construction and shared by every call.
 */
package com.esri.sds.core.util;

import com.esri.common.renderer.QueryResultProvider;
import com.esri.common.renderer.RendererErrorCode;
import com.esri.common.renderer.RendererException;
import com.esri.common.renderer.data.ClassFreqRecord;
import com.esri.common.renderer.data.ClassUniqueValRecord;
import com.esri.common.renderer.data.ClassificationStatistics;
import com.esri.common.renderer.esriClassificationType;
import com.esri.common.renderer.esriNormalizationType;
import com.esri.sds.SpatialDialect;
import com.esri.sds.util.SQLUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDSQueryResultProvider implements QueryResultProvider {
  Connection connection;
  SpatialDialect dialect;
  String tableName;
  /**
   * JSON object keyed by field name; each entry supplies the type code that SQLUtil.getValue uses
   * when reading unique values.
   */
  JSONObject fieldInfos;
  String whereClause;
  private static final String fieldKey = "".intern();

  public SDSQueryResultProvider(Connection connection, SpatialDialect dialect, String tableName, JSONObject fieldInfos, String whereClause) {
    this.connection = connection;
    this.dialect = dialect;
    this.tableName = tableName;
    this.fieldInfos = fieldInfos;
    this.whereClause = whereClause;
  }

  @Override
  public ClassificationStatistics classificationStatistics(esriClassificationType classificationType,
                                                           esriNormalizationType normalizationType,
                                                           String normalizationField,
                                                           String classificationField) throws RendererException {
    // Stays null when the query returns no row, so callers then get null rather than statistics.
    ClassificationStatistics stats = null;
    PreparedStatement stmt = null;
    try {
      stmt = dialect.formStdDevAndMeanStatement(connection, tableName, normalizationType.toString(),
                                                normalizationField, classificationField, whereClause);

      ResultSet rs = stmt.executeQuery();
      // Only the first row is read, with columns taken in the order min, max, standard deviation,
      // count, mean.
      if(rs.next()) {
        double min = rs.getDouble(1);
        double max = rs.getDouble(2);
        double stdDev = rs.getDouble(3);
        double count = rs.getDouble(4);
        double mean = rs.getDouble(5);
        stats = new ClassificationStatistics(min, max, stdDev, count, mean);
      }
    } catch(Exception ex) {
      // Any exception, including SQL errors raised while the dialect builds the statement, becomes
      // CLASSIFICATION_QUERY_ERROR with the original kept as cause.
      throw new RendererException(RendererErrorCode.CLASSIFICATION_QUERY_ERROR, ex);
    } finally {
      // A failure while closing is swallowed so it cannot replace the returned result or an
      // exception already being thrown.
      try {
        if(stmt != null) {
          stmt.close();
        }
      } catch(SQLException e) {
        // Do nothing
      }
    }
    return stats;
  }

  @Override
  public List<ClassFreqRecord> classificationFrequency(
    esriNormalizationType normalizationType,
    String normalizationField,
    String classificationField) throws RendererException {
    // Running 1-based column index, pre-incremented on each read, so the first getDouble reads
    // column 1.
    int col = 0;
    PreparedStatement stmt = null;
    List<ClassFreqRecord> freqRecs = new ArrayList<>();
    try {
      stmt = dialect.formClassificationDataStatement(connection, tableName, normalizationType.toString(),
                                                     normalizationField, classificationField, whereClause);
      ResultSet rs = stmt.executeQuery();
      while(rs.next()) {
        ClassFreqRecord fr;
        // With percent-of-total normalization each row carries value, frequency and percentage;
        // otherwise only value and frequency are read and the third record field is NaN.
        if(normalizationType == esriNormalizationType.esriNormalizeByPercentOfTotal) {
          fr = new ClassFreqRecord(
            rs.getDouble(++col), rs.getInt(++col), rs.getDouble(++col));
        } else {
          fr = new ClassFreqRecord(rs.getDouble(++col), rs.getInt(++col), Double.NaN);
        }
        // Resetting makes each row start again at column 1; without it the second row would begin
        // at column 3 or 4.
        col = 0;
        freqRecs.add(fr);
      }
    } catch(Exception ex) {
      throw new RendererException(RendererErrorCode.FEQUENCY_QUERY_ERROR, ex);
    } finally {
      if(stmt != null) {
        try {
          stmt.close();
        } catch(Exception e) {
        }
      }
    }
    return freqRecs;
  }

  @Override
  public List<ClassUniqueValRecord> classificationUniqueValues(String[] uniqueValueFields) throws RendererException {
    List<ClassUniqueValRecord> uniqueValRecords = new ArrayList<>();

    PreparedStatement stmt = null;
    try {
      // At most three fields become values per record, though every field is passed to the
      // dialect; for example, four fields give valueCount 3, and the count is read from column 4.
      int valueCount = Math.min(3, uniqueValueFields.length);
      JSONArray vals = new JSONArray();
      for(int i = 0; i < uniqueValueFields.length; i++) {
        vals.put(uniqueValueFields[i]);
      }

      stmt = dialect.formUniqueValueDataStatement(connection, tableName, vals, whereClause);
      ResultSet rs = stmt.executeQuery();
      while(rs.next()) {
        Object[] values = new Object[valueCount];
        for(int i = 0; i < valueCount; i++) {
          // A field without an entry in fieldInfos makes getJSONObject throw, which surfaces as
          // UNIQUE_VLAUE_QUERY_ERROR.
          int type = this.fieldInfos.getJSONObject(uniqueValueFields[i]).getInt(fieldKey);
          values[i] = SQLUtil.getValue(rs, i + 1, type);
        }
        // The frequency column follows the value columns, so with two fields it is column 3.
        int count = rs.getInt(valueCount + 1);
        ClassUniqueValRecord cuv = new ClassUniqueValRecord(count, values);
        uniqueValRecords.add(cuv);
      }
    } catch(Exception ex) {
      throw new RendererException(RendererErrorCode.UNIQUE_VLAUE_QUERY_ERROR, ex);
    } finally {
      try {
        if(stmt != null) {
          stmt.close();
        }
      } catch(SQLException e) {
        // Do nothing
      }
    }
    // An empty result set yields an empty list, not null.
    return uniqueValRecords;
  }
}
