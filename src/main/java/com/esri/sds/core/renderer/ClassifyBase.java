package com.esri.sds.core.renderer;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A base class for various data classification implementations
 */
public abstract class ClassifyBase {
  protected final int MAX_CLASSBREAKS = 256;

  /**
   * Get the calculated break values for the provided value list and specified number of classes,
   *
   * @param list  The data points of the source layer
   * @param count intended number of class.
   * @return the break values, starting with the lowest value
   */
  public abstract List<Double> classify(List<ClassBreaksData> list, int count);

  /**
   * Sort the list in ascending order.
   *
   * @param list the data to sort
   */
  protected void sort(List<ClassBreaksData> list) {
    // sort the list
    Collections.sort(list, new ValueComparator());
  }

  /**
   * Compares ClassBreaksData.values
   */
  class ValueComparator implements Comparator<ClassBreaksData> {
    /**
     * Compares its two arguments for order. Returns a negative integer,
     * zero, or a positive integer as the first argument is less than, equal to,
     * or greater than the second.
     *
     * @param dataA the first item
     * @param dataB the second item
     * @return the comparison result
     */
    public int compare(ClassBreaksData dataA, ClassBreaksData dataB) {
      if (dataA.value < dataB.value) {
        return -1;
      } else if (dataA.value > dataB.value) {
        return +1;
      } else {
        return 0;
      }
    }
  }
}
