/*
 * Converts colors between gamma-encoded 8-bit RGB and CIE L*a*b*, going through XYZ in both
 * directions. The static initializer derives shared RGB-to-XYZ and XYZ-to-RGB matrices and an XYZ
 * white point from fixed primary and white chromaticities. Every instance reads these static
 * arrays, and the no-argument constructor recomputes them. The Color constructor decodes gamma
 * with exponent 1.8, applies the matrix and normalizes by the white point. toRGB runs the inverse
 * path, clamps each channel to 0..1 and re-encodes with opaque alpha.
 */
package com.esri.sds.core.renderer;

import java.util.HashMap;
import java.util.Map;

public class CIELabColor {
   private static double gamma = 1.8D;

   public CIELabColor() {
      // Rewrites the shared matrices with the same values; L, A and B stay 0.
      initMatrices();
   }

   public CIELabColor(double l, double a, double b) {
      this.L = l;
      this.A = a;
      this.B = b;
   }

   public CIELabColor(Color rgb) {
      Map<String, Double> xyz = rgbToXyz(decodeGamma(rgb.red), decodeGamma(rgb.green), decodeGamma(rgb.blue));
      Map<String, Double> lab = xyzToLab(xyz.get(""), xyz.get(""), xyz.get(""), whitePointXyz);
      this.L = lab.get("");
      this.A = lab.get("");
      this.B = lab.get("");
   }

   private static boolean initMatrices() {
      // Each column receives one primary's x, y and derived z = 1 - x - y, so the rows are x, y,
      // z.
      double[][] primaries = new double[][]{{0.0D, 0.0D, 0.0D}, {0.0D, 0.0D, 0.0D}, {0.0D, 0.0D, 0.0D}};

      int i;
      for(i = 0; i < 3; ++i) {
         primaries[0][i] = primaryXy[i][0];
         primaries[1][i] = primaryXy[i][1];
         primaries[2][i] = 1.0D - primaries[1][i] - primaries[0][i];
      }

      // white point XYZ from its chromaticity, scaled to Y = 100
      whitePointXyz[0] = whitePointXy[0];
      whitePointXyz[1] = whitePointXy[1];
      // Z must be computed before X is overwritten because both read the raw chromaticities; x
      // 0.3127 and y 0.329 give Z ≈ 108.91, then X ≈ 95.05, with Y = 100.
      whitePointXyz[2] = 100.0D * (1.0D - whitePointXyz[0] - whitePointXyz[1]) / whitePointXyz[1];
      whitePointXyz[0] = 100.0D * whitePointXyz[0] / whitePointXyz[1];
      whitePointXyz[1] = 100.0D;
      if (computeRgbToXyzMatrix(whitePointXyz, primaries)) {
         initGammaTable();
         return true;
      } else {
         return false;
      }
   }

   static void initGammaTable() {
      for(int i = 0; i < 256; ++i) {
         // Each entry equals what decodeGamma returns for that channel value.
         gammaTable[i] = Math.pow(i / 255.0D, gamma);
      }

   }

   static boolean computeRgbToXyzMatrix(double[] whitePoint, double[][] primaries) {
      // rgbToXyzMatrix first holds the inverse of the primaries only to solve for per-primary
      // scale factors. The loop below then overwrites it with each primary column scaled, so RGB
      // (1,1,1) maps to the white point.
      if (!invertMatrix(primaries, rgbToXyzMatrix)) {
         return false;
      } else {
         double[] scale = new double[]{0.0D, 0.0D, 0.0D};

         int i;
         for(i = 0; i < 3; ++i) {
            scale[i] = rgbToXyzMatrix[i][0] * whitePoint[0] + rgbToXyzMatrix[i][1] * whitePoint[1] + rgbToXyzMatrix[i][2] * whitePoint[2];
         }

         for(i = 0; i < 3; ++i) {
            for(int j = 0; j < 3; ++j) {
               rgbToXyzMatrix[i][j] = primaries[i][j] * scale[j];
            }
         }

         return invertMatrix(rgbToXyzMatrix, xyzToRgbMatrix);
      }
   }

   static boolean invertMatrix(double[][] m, double[][] result) {
      // Determinant by cofactor expansion; an exactly zero value leaves result untouched and
      // returns false. result must be a different array from m, because entries are written while
      // m is still read.
      double det = m[0][0] * m[1][1] * m[2][2] - m[0][0] * m[1][2] * m[2][1] + m[0][1] * m[1][2] * m[2][0] - m[0][1] * m[1][0] * m[2][2] + m[0][2] * m[1][0] * m[2][1] - m[0][2] * m[1][1] * m[2][0];
      if (det == 0.0D) {
         return false;
      } else {
         // Each entry is the transposed cofactor divided by the determinant.
         result[0][0] = (m[1][1] * m[2][2] - m[2][1] * m[1][2]) / det;
         result[0][1] = -(m[0][1] * m[2][2] - m[2][1] * m[0][2]) / det;
         result[0][2] = (m[0][1] * m[1][2] - m[0][2] * m[1][1]) / det;
         result[1][0] = -(m[1][0] * m[2][2] - m[2][0] * m[1][2]) / det;
         result[1][1] = (m[0][0] * m[2][2] - m[2][0] * m[0][2]) / det;
         result[1][2] = -(m[0][0] * m[1][2] - m[1][0] * m[0][2]) / det;
         result[2][0] = (m[1][0] * m[2][1] - m[1][1] * m[2][0]) / det;
         result[2][1] = -(m[0][0] * m[2][1] - m[2][0] * m[0][1]) / det;
         result[2][2] = (m[0][0] * m[1][1] - m[1][0] * m[0][1]) / det;
         return true;
      }
   }

   static Map<String, Double> xyzToLab(double x, double y, double z, double[] whitePoint) {
      Map<String, Double> lab = new HashMap<>();
      double xr = x / whitePoint[0];
      double yr = y / whitePoint[1];
      double zr = z / whitePoint[2];
      // Below the 0.008856 cutoff the cube-root curve gives way to the linear slope 903.3; yr = 1
      // (the white point itself) gives L = 100. a and b use plain cube roots.
      if (yr > 0.008856D) {
         lab.put("", 116.0D * Math.pow(yr, 0.3333333333333333D) - 16.0D);
      } else {
         lab.put("", 903.3D * yr);
      }

      lab.put("", 500.0D * (Math.pow(xr, 0.3333333333333333D) - Math.pow(yr, 0.3333333333333333D)));
      lab.put("", 200.0D * (Math.pow(yr, 0.3333333333333333D) - Math.pow(zr, 0.3333333333333333D)));
      return lab;
   }

   private Map<String, Double> rgbToXyz(double r, double g, double b) {
      Map<String, Double> xyz = new HashMap<>();
      xyz.put("", rgbToXyzMatrix[0][0] * r + rgbToXyzMatrix[0][1] * g + rgbToXyzMatrix[0][2] * b);
      xyz.put("", rgbToXyzMatrix[1][0] * r + rgbToXyzMatrix[1][1] * g + rgbToXyzMatrix[1][2] * b);
      xyz.put("", rgbToXyzMatrix[2][0] * r + rgbToXyzMatrix[2][1] * g + rgbToXyzMatrix[2][2] * b);
      return xyz;
   }

   private Map<String, Double> labToXyz(double l, double a, double b, double[] whitePoint) {
      Map<String, Double> xyz = new HashMap<>();
      double y;
      // below the linear/cubic threshold of L the linear segment applies
      if (l < 7.9996248D) {
         // 7.9996248 equals 903.3 × 0.008856, the L produced at the forward cutoff, so both
         // directions switch segments at the same point.
         y = l * whitePoint[1] / 903.3D;
      } else {
         y = Math.pow((l + 16.0D) / 116.0D, 3.0D) * whitePoint[1];
      }

      xyz.put("", y);
      xyz.put("", Math.pow(a / 500.0D + Math.pow(y / whitePoint[1], 0.3333333333333333D), 3.0D) * whitePoint[0]);
      xyz.put("", Math.pow(Math.pow(y / whitePoint[1], 0.3333333333333333D) - b / 200.0D, 3.0D) * whitePoint[2]);
      return xyz;
   }

   private Map<String, Double> xyzToRgb(double x, double y, double z) {
      double r = xyzToRgbMatrix[0][0] * x + xyzToRgbMatrix[0][1] * y + xyzToRgbMatrix[0][2] * z;
      double g = xyzToRgbMatrix[1][0] * x + xyzToRgbMatrix[1][1] * y + xyzToRgbMatrix[1][2] * z;
      double b = xyzToRgbMatrix[2][0] * x + xyzToRgbMatrix[2][1] * y + xyzToRgbMatrix[2][2] * z;
      // Clamping keeps out-of-gamut Lab values from producing channels outside 0..255 after gamma
      // encoding.
      r = r < 0.0D ? 0.0D : r;
      r = r > 1.0D ? 1.0D : r;
      g = g < 0.0D ? 0.0D : g;
      g = g > 1.0D ? 1.0D : g;
      b = b < 0.0D ? 0.0D : b;
      b = b > 1.0D ? 1.0D : b;
      Map<String, Double> rgb = new HashMap<>();
      rgb.put("", r);
      rgb.put("", g);
      rgb.put("", b);
      return rgb;
   }

   public Color toRGB() {
      Map<String, Double> xyz = labToXyz(this.L, this.A, this.B, whitePointXyz);
      Map<String, Double> rgb = xyzToRgb(xyz.get(""), xyz.get(""), xyz.get(""));
      int red = encodeGamma(rgb.get(""));
      int green = encodeGamma(rgb.get(""));
      int blue = encodeGamma(rgb.get(""));
      return new Color(red, green, blue, 255);
   }

   private double decodeGamma(int value) {
      // Example: 128 gives (128/255)^1.8 ≈ 0.289.
      return Math.pow(value / 255.0D, gamma);
   }

   private int encodeGamma(double value) {
      // Adding 0.5 rounds to the nearest integer: 1.0 gives 255 and 0.0 gives 0.
      return (int)(255.0D * Math.pow(value, 1.0D / gamma) + 0.5D);
   }

   public double L;
   public double A;
   public double B;
   private static double[][] rgbToXyzMatrix = new double[3][3];
   private static double[][] xyzToRgbMatrix = new double[3][3];
   private static double[] whitePointXy = new double[]{0.3127D, 0.329D};
   private static double[][] primaryXy = new double[][]{{0.625D, 0.34D}, {0.28D, 0.595D}, {0.155D, 0.07D}};
   private static double[] whitePointXyz = new double[]{100.0D, 100.0D, 100.0D};
   private static double[] gammaTable = new double[256];

   static {
      // Must stay after the array field initializers, because static initialization runs in text
      // order and those initializers would otherwise replace the computed matrices.
      initMatrices();
   }
}
