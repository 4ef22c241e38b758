/*
 * Checks building a Color from JSON RGBA arrays, the default algorithm of a ColorRamp, and round
 * trips between RGB and HSV.
 */
package com.esri.sds.core.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.sds.util.JavaSDSException;
import com.esri.sds.util.SDSErrorCodes;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ColorTest {

  private static void assertRgba(Color color, int red, int green, int blue, int alpha) {
    assertEquals(red, color.getRed());
    assertEquals(green, color.getGreen());
    assertEquals(blue, color.getBlue());
    assertEquals(alpha, color.getAlphaValue());
  }

  @Test
  void readsRgbaFromJsonArray() {
    assertRgba(new Color(new JSONArray("[10, 20, 30, 40]")), 10, 20, 30, 40);
    // A three-element array gets full alpha 255.
    assertRgba(new Color(new JSONArray("[10, 20, 30]")), 10, 20, 30, 255);
  }

  @Test
  void refusesArraysOfWrongLength() {
    // Arrays of two or five elements fail with COLOR_INVALID.
    for (String rgba : new String[] {"[1, 2]", "[1, 2, 3, 4, 5]"}) {
      JavaSDSException e = assertThrows(JavaSDSException.class, () -> new Color(new JSONArray(rgba)));
      assertEquals(SDSErrorCodes.COLOR_INVALID.getCode(), e.getCode());
    }
  }

  @Test
  void rampWithoutAlgorithmIsRead() {
    // A ramp with no algorithm key defaults to CIELab.
    assertEquals(ColorRampAlgorithm.esriCIELabAlgorithm, new ColorRamp(new JSONObject("{}")).getAlgorithm());
  }

  @Test
  void convertsBetweenRgbAndHsv() {
    // Saturation and value are percentages: 0, 128, 255 gives hue 210 with both at 100, and
    // converting back restores the same RGB.
    HSVColor blue = new HSVColor(new Color(0, 128, 255, 255));
    assertEquals(210, blue.hue);
    assertEquals(100, blue.saturation);
    assertEquals(100, blue.value);
    assertRgba(blue.ToRGB(), 0, 128, 255, 255);

    // Grey has zero saturation, and 128 of 255 rounds to value 50.
    HSVColor grey = new HSVColor(new Color(128, 128, 128, 255));
    assertEquals(0, grey.saturation);
    assertEquals(50, grey.value);
    assertRgba(grey.ToRGB(), 128, 128, 128, 255);
  }
}
