/*
 * Runs a demonstration. First the classifiers, an RGB-to-HSV round trip, a soft-keyed map and
 * view-service locking print their results. Then a PostgreSQL table with two attachments is built,
 * registered as service parcels, and read back through the attachment and layer resources. It
 * needs a database reachable at datasource example's url. The two catch blocks print the codes of
 * refused calls.
 */
package com.esri.sds.example;

import com.esri.sds.PostgreSQLSpatialDialect;
import com.esri.sds.core.AdminFeatureLayerResource;
import com.esri.sds.core.Initializer;
import com.esri.sds.core.RestAttachmentResource;
import com.esri.sds.core.renderer.ClassBreaksData;
import com.esri.sds.core.renderer.ClassifyBase;
import com.esri.sds.core.renderer.ClassifyEqualInterval;
import com.esri.sds.core.renderer.ClassifyNaturalBreaks;
import com.esri.sds.core.renderer.ClassifyQuantile;
import com.esri.sds.core.renderer.ClassifyStandardDeviation;
import com.esri.sds.core.renderer.Color;
import com.esri.sds.core.renderer.HSVColor;
import com.esri.sds.core.util.SoftConcurrentHashMap;
import com.esri.sds.core.util.ViewServicesLocker;
import com.esri.sds.util.JavaSDSException;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls each part of the library once against the local PostgreSQL and prints what comes back.
 */
public class Example {
  public static void main(String[] args) throws Exception {
    // putIfAbsent lets -D settings override these defaults. No password is set here, so any
    // password comes from datasource.example.password.
    System.getProperties().putIfAbsent("datasource.example.url", "jdbc:postgresql://127.0.0.1:5432/test");
    System.getProperties().putIfAbsent("datasource.example.user", "postgres");

    ClassifyStandardDeviation standardDeviation = new ClassifyStandardDeviation();
    standardDeviation.setMean(3);
    standardDeviation.setStdDev(1);
    standardDeviation.setInterval(1);
    List<ClassBreaksData> data = new ArrayList<>();
    for (double value : new double[] {1, 2, 3, 4, 10}) {
      data.add(new ClassBreaksData(value, 1));
    }
    // The same data and argument go to all four classifiers, so their printed results can be
    // compared line by line.
    for (ClassifyBase classify : new ClassifyBase[] {new ClassifyEqualInterval(), new ClassifyQuantile(),
        new ClassifyNaturalBreaks(), standardDeviation}) {
      System.out.println(classify.getClass().getSimpleName() + ": " + classify.classify(data, 2));
    }

    HSVColor hsv = new HSVColor(new Color(new JSONArray("[0, 128, 255]")));
    Color rgb = hsv.ToRGB();
    System.out.println("HSV of [0, 128, 255]: " + hsv.hue + ", " + hsv.saturation + ", " + hsv.value
        + "; back: " + rgb.getRed() + ", " + rgb.getGreen() + ", " + rgb.getBlue());
    try {
      // Only a JavaSDSException is caught; if the two-value array is accepted, nothing is printed.
      new Color(new JSONArray("[1, 2]"));
    } catch (JavaSDSException e) {
      System.out.println("Color [1, 2] refused with code " + e.getCode());
    }

    SoftConcurrentHashMap<String> map = new SoftConcurrentHashMap<>();
    map.putAll(Map.of("a", 1, "b", 2));
    System.out.println("Soft-keyed map: " + map.entrySet());

    ViewServicesLocker first = new ViewServicesLocker(null);
    first.addToViewServicesLocker("parcels");
    try {
      // A second locker for the same tenant and name; its JavaSDSException is caught and its code
      // printed.
      new ViewServicesLocker(null).addToViewServicesLocker("parcels");
    } catch (JavaSDSException e) {
      System.out.println("Second locker refused with code " + e.getCode());
    }
    // Releases what the first locker took before the second attempt.
    first.releaseAllLocks();

    JSONObject attachments;
    try (Connection connection = Initializer.getAdminConnection(null, "example", null, null);
        Statement statement = connection.createStatement()) {
      // Dropping both tables first lets the demonstration run again. The new serial columns then
      // number the features 1 to 3 and the attachments 1 and 2, in insert order.
      statement.execute("DROP TABLE IF EXISTS example_parcels_attach, example_parcels");
      statement.execute("CREATE TABLE example_parcels (objectid serial PRIMARY KEY, owner text)");
      statement.execute("INSERT INTO example_parcels (owner) VALUES ('Ada'), ('Ben'), ('Cy')");
      // Opens its own admin connection to datasource example and creates example_parcels_attach,
      // the table that the next insert fills. It returns the table name and key field.
      attachments = new PostgreSQLSpatialDialect()
          .enableAttachments(null, null, null, null, false, null, "example", "example_parcels");
      statement.execute("INSERT INTO example_parcels_attach (rel_objectid, name, content_type, data) VALUES "
          + "(1, 'deed.txt', 'text/plain', 'deed'), (1, 'plan.txt', 'text/plain', 'site plan')");
    }
    JSONObject service = new JSONObject().put("name", "parcels").put("datasource", "example")
        .put("layers", new JSONArray().put(new JSONObject().put("id", 0).put("name", "Parcels")
            .put("table", "example_parcels").put("attachments", attachments)));
    // Stored under the default tenant null, keyed by the definition's name, parcels.
    Initializer.createFeatureService(null, service);

    // Attachment 2 of feature 1 is the plan.txt row, whose data is 9 bytes.
    System.out.println("Attachment 2: " + new RestAttachmentResource().describe(null, "parcels", 0, "1", 2));
    AdminFeatureLayerResource layers = new AdminFeatureLayerResource();
    System.out.println("Layer 0: " + layers.describeLayer(service, 0));
    System.out.println("Empty addToDefinition: "
        + layers.addToDefinition("", null, null, null, false, null, service, 0, new JSONObject(), null));
    // Returns the same object stored at 798 unless editService replaced it, so changes made to
    // service in place show here too.
    System.out.println("Saved service: " + Initializer.getService(null, "parcels"));
  }
}
