package com.esri.sds.core.renderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates classes based on equal intervals of the distribution range.
 */
public class ClassifyEqualInterval extends ClassifyBase {

  private static final String[] messages = {"", ""};

  /**
   * default constructor.
   */
  public ClassifyEqualInterval() {
    super();
  }


  @Override
  public List<Double> classify(List<ClassBreaksData> list, int count) {
    // check parameters
    if (list == null) {
      throw new IllegalArgumentException(messages[0]);
    }

    if (count < 1) {
      throw new IllegalArgumentException(messages[1]);
    }

    // result list
    List<Double> result = new ArrayList<Double>();

    // if no data
    if (list.size() == 0) {
      return result;
    }

    // sort source list based on data value
    sort(list);

    // get min/max value and size
    int size = list.size();

    double min = list.get(0).value;
    double max = list.get(size - 1).value;

    // if all values in the data set are the same
    if (min == max) {
      count = 1;
    }

    // result
    result.add(min); // first value
    double delta = (max - min) / count; // interval
    double bound = min + delta; // iterator

    for (int i = 0; i < count - 1; i++, bound += delta) {
      result.add(bound);
    }

    result.add(max); // last value

    return result;
  }
}
