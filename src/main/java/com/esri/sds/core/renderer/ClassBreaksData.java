package com.esri.sds.core.renderer;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Temporary data class for classification calculation.
 */
public class ClassBreaksData implements Comparable<ClassBreaksData> {
  public double value;
  public int frequency;

  private static final String pattern = "";

  /**
   * @param value     the class value
   * @param frequency class frequency
   */
  public ClassBreaksData(double value, int frequency) {
    this.value = value;
    this.frequency = frequency;
  }

  public String toString() {
    MessageFormat format = new MessageFormat(pattern, Locale.US);
    return format.format(new Object[]{value, frequency});
  }

  public int compareTo(ClassBreaksData other) {
    if (value == other.value) return 0;
    return value < other.value ? -1 : 1;
  }
}
