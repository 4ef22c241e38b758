package com.esri.sds.core.renderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Distributes the data equally among classes.<br> Each class gets about the same total frequency.<br>
 * The data are sorted in ascending order before the classes are created.
 */
public class ClassifyQuantile extends ClassifyBase {

  private static final String[] messages = {"", ""};

  @Override
  public List<Double> classify(List<ClassBreaksData> list, int count) {
    // check parameters
    if (list == null) {
      throw new NullPointerException(messages[1]);
    }

    if (count < 1) {
      throw new IllegalArgumentException(messages[0]);
    }

    // result list
    List<Double> result = new ArrayList<Double>();

    // if no data
    if (list.size() == 0) {
      return result;
    }

    // sort the list
    Collections.sort(list);

    // total # data points
    int total = 0;

    for (ClassBreaksData data : list) {
      // sum up the frequency
      total += data.frequency;
    }

    // get the size
    int size = list.size();

    // set the count if it's bigger than # data points
    if (count > size) {
      count = size;
    }

    // result
    result.add(list.get(0).value); // first value

    // variables used by algorithm
    double target = 0.0D; // size of next bin
    int bound = 0, iter = 0;
    double value = 0;
    double curbin = 0.0D, delta = total, classCount;

    for (int i = 0; i < count; i++, curbin += delta) {
      // number of values in this class
      classCount = total - curbin;

      // size of the next bin
      target = classCount / (count - i);

      // if zero/negative cnt, everything is already binned
      if (target == 0.0D) {
        break;
      }

      // start at the first value not yet binned
      bound = iter;
      delta = 0.0D;

      // loop until find a big enough bin on the low edge
      while ((bound < size) && (delta < target) && ((list.get(bound).frequency < target) || (delta == 0.0))) {
        delta += list.get(bound++).frequency;
      }

      // bound points past the last value of this class
      value = list.get(bound - 1).value;

      iter = bound; // iterator will be used at next step

      // result
      result.add(value);
    }

    return result;
  }
}
