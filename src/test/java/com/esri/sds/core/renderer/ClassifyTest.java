/*
 * Checks four class-break algorithms on small lists built by data(), where each value has a count
 * of 1. For equal interval, quantile and natural breaks, n classes give n+1 values starting at the
 * data minimum. Standard deviation instead takes its mean, spread and interval from setters. The
 * last test covers the argument errors each algorithm throws.
 */
package com.esri.sds.core.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ClassifyTest {

  private static List<ClassBreaksData> data(double... values) {
    List<ClassBreaksData> list = new ArrayList<>();
    for (double value : values) {
      list.add(new ClassBreaksData(value, 1));
    }
    return list;
  }

  @Test
  void equalIntervalSplitsTheRangeEvenly() {
    // Unsorted input still spans 0 to 10, and two classes of width 5 give 0, 5, 10.
    assertEquals(List.of(0.0, 5.0, 10.0), new ClassifyEqualInterval().classify(data(10, 0, 4, 2), 2));
  }

  @Test
  void quantilePutsTheSameCountInEachClass() {
    // Sorted 1 to 5 with two classes puts the inner break at 3, the middle value.
    assertEquals(List.of(1.0, 3.0, 5.0), new ClassifyQuantile().classify(data(5, 4, 3, 2, 1), 2));
  }

  @Test
  void naturalBreaksMoveTowardTheCloserClassMean() {
    // For 1, 2, 3, 4, 10 the break lands at 4, leaving 10 alone in the upper class.
    assertEquals(List.of(1.0, 4.0, 10.0), new ClassifyNaturalBreaks().classify(data(1, 2, 3, 4, 10), 2));
    assertEquals(List.of(1.0, 4.0, 11.0, 32.0),
        new ClassifyNaturalBreaks().classify(data(1, 2, 3, 4, 10, 11, 30, 31, 32), 3));
  }

  @Test
  void standardDeviationStepsByTheIntervalInsideTheData() {
    ClassifyStandardDeviation classify = new ClassifyStandardDeviation();
    classify.setMean(3);
    classify.setStdDev(1);
    classify.setInterval(1);
    // Mean 3, spread 1, interval 1: breaks fall at the mean plus or minus 0.5 and 1.5, bounded by
    // the data ends 1 and 5, and the class count argument is not used.
    assertEquals(List.of(1.0, 1.5, 2.5, 3.5, 4.5, 5.0), classify.classify(data(1, 2, 3, 4, 5), 0));
    classify.setStdDev(0);
    // A zero spread leaves only the minimum.
    assertEquals(List.of(1.0), classify.classify(data(1, 2, 3), 0));
  }

  @Test
  void invalidArgumentsAreRefused() {
    // Null data fails differently: IllegalArgumentException for two algorithms,
    // NullPointerException for the other two.
    assertThrows(IllegalArgumentException.class, () -> new ClassifyEqualInterval().classify(null, 2));
    assertThrows(NullPointerException.class, () -> new ClassifyQuantile().classify(null, 2));
    assertThrows(IllegalArgumentException.class, () -> new ClassifyNaturalBreaks().classify(null, 2));
    assertThrows(NullPointerException.class, () -> new ClassifyStandardDeviation().classify(null, 2));

    // A class count of 0 is refused by the three count-based algorithms.
    assertThrows(IllegalArgumentException.class, () -> new ClassifyEqualInterval().classify(data(1, 2), 0));
    assertThrows(IllegalArgumentException.class, () -> new ClassifyQuantile().classify(data(1, 2), 0));
    assertThrows(IllegalArgumentException.class, () -> new ClassifyNaturalBreaks().classify(data(1, 2), 0));

    ClassifyStandardDeviation classify = new ClassifyStandardDeviation();
    // Intervals of 0.2 and 1.5 are both refused.
    classify.setInterval(0.2);
    assertThrows(IllegalArgumentException.class, () -> classify.classify(data(1, 2), 2));
    classify.setInterval(1.5);
    assertThrows(IllegalArgumentException.class, () -> classify.classify(data(1, 2), 2));
  }
}
