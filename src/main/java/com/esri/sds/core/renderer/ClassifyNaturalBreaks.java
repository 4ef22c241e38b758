package com.esri.sds.core.renderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Creating class breaks as natural groups.<br> Total sum of the squared distance of each value
 * relative to its class mean is minimized.<br> The data are sorted by value before the classes
 * are created.
 */
public class ClassifyNaturalBreaks extends ClassifyBase {

  private static final String[] messages = {"", ""};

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

    // array to hold breaks index
    int[] breaksInx = new int[MAX_CLASSBREAKS + 1];

    // if no data
    if (list.size() == 0) {
      return result;
    }

    // sort source list based on data value
    sort(list);
    // get total frequency
    int totalFrequency = 0;
    boolean isFirst = true;
    for (ClassBreaksData data : list) {
      if (isFirst) {
        totalFrequency = data.frequency;
        isFirst = false;
      } else {
        totalFrequency += data.frequency;
      }
    }

    // set the count if it's bigger than # data points
    int size = list.size();

    if (count > size) {
      count = size;
    }

    // calculate the default clustering
    double[] means = new double[MAX_CLASSBREAKS];
    double[] vars = new double[MAX_CLASSBREAKS];

    // initial breaks: split the sorted data into classes with the same number of data points
    for (int i = 0; i < count; i++) {
      breaksInx[i] = (i * size) / count - 1;
    }

    breaksInx[count] = size - 1;
    // calculate the clustering optimization, then adjust the breaks and optimize again
    try {
      optimizeBreaks(list, count, breaksInx, means, vars);
      if (adjustBreaks(list, count, breaksInx, means, vars)) {
        optimizeBreaks(list, count, breaksInx, means, vars);
      }
    } catch (BreaksException e) {
      // an empty class was found
      return result;
    }

    // result
    result.add(list.get(0).value); // first value
    // calculate interval bounds
    for (int i = 0; i < count; i++) {
      // upper bound of each class
      result.add(list.get(breaksInx[i + 1]).value);
    }

    // return
    return result;
  }

// --------------------------------------- private methods

  /**
   * Moves the class breaks towards the class with the closer mean and repeats this until the
   * total variance stops decreasing.<br> If the last pass increased the total variance, the
   * previous class breaks, means and variances are restored.
   *
   * @param alist       the sorted data values
   * @param breaksCount the number of classes
   * @param cbreaks     the index of the breaks between classes
   * @param cmeans      the class means
   * @param cvars       the class variances
   * @throws BreaksException if a class is empty
   */
  private void optimizeBreaks(List<ClassBreaksData> alist, int breaksCount, int cbreaks[], double cmeans[], double cvars[])
      throws BreaksException {
    // oscillate until class breaks stops changing
    int[] tempBreaksInx = new int[MAX_CLASSBREAKS + 1]; // backup of the class breaks
    double[] tempMeans = new double[MAX_CLASSBREAKS]; // backups of means and variants
    double[] tempVars = new double[MAX_CLASSBREAKS];

    // calculate default variance
    double total = 0;
    for (int j = 0; j < breaksCount; j++) {
      computeClassStats(alist, cbreaks, j, cmeans, cvars);
      total += cvars[j];
    }
    double totalVariance = total;
    double oldVariance;

    for (boolean firstPass = true; firstPass || (total < totalVariance); firstPass = false) {
      // back up the current class breaks.
      for (int i = 0; i < breaksCount; i++) {
        tempBreaksInx[i] = cbreaks[i];
      }

      // recalculate class breaks.
      for (int i = 0; i < breaksCount; i++) {
        for (int j = (cbreaks[i] + 1); j <= cbreaks[i + 1]; j++) {

          // get the value being considered
          double value = alist.get(j).value;

          // move the lower break up if the value is closer to the mean of the class below,
          // otherwise move the upper break down if the value is closer to the mean of the class above
          if ((i > 0) && (j != cbreaks[i + 1])
              && Math.abs(value - cmeans[i]) > Math.abs(value - cmeans[i - 1])) {
            cbreaks[i] = j;
          } else if ((i < breaksCount - 1) && (cbreaks[i] != j - 1)
              && Math.abs(value - cmeans[i]) > Math.abs(value - cmeans[i + 1])) {
            cbreaks[i + 1] = j - 1;
            break;
          }
        }
      }

      // calculate new variance
      oldVariance = total;
      double newVariance = 0.0D;
      for (int i = 0; i < breaksCount; i++) {
        tempMeans[i] = cmeans[i];
        tempVars[i] = cvars[i];

        computeClassStats(alist, cbreaks, i, cmeans, cvars);
        newVariance += cvars[i];
      }
      total = newVariance;
      totalVariance = oldVariance;
    }

    // if the new variance is any larger than the old, revert to the previous class breaks.
    if (total > totalVariance) {
      for (int j = 0; j < breaksCount; j++) {
        cbreaks[j] = tempBreaksInx[j];
        cmeans[j] = tempMeans[j];
        cvars[j] = tempVars[j];
      }
      // set total variation to the backup one.
      total = totalVariance;
    }

  }

  /**
   * Given a list of data point values and an array of index break points, this method will
   * calculate the variance of the points within the group, and the mean of the group, into the
   * group's place in the arrays.
   *
   * @param alist   the data values being classified
   * @param cbreaks  the index of the breaks between classes
   * @param groupid the class of interest
   * @param cmeans the class means
   * @param cvars  the class variances
   * @throws BreaksException if the class has no frequency
   */
  private void computeClassStats(List<ClassBreaksData> alist, int cbreaks[], int groupid, double cmeans[], double cvars[])
      throws BreaksException {
    // check the means
    double sum = 0;
    int n = 0;
    for (int i = (cbreaks[groupid] + 1); i <= cbreaks[groupid + 1]; i++) {
      int cp = alist.get(i).frequency;
      sum += alist.get(i).value * cp;
      n += cp;
    }
    if (n > 0) {
      cmeans[groupid] = sum / n;
    } else {
      // empty class
      throw new BreaksException();
    }
    // compute variance
    double svar = 0;
    for (int i = (cbreaks[groupid] + 1); i <= cbreaks[groupid + 1]; i++) {
      svar += ((alist.get(i).frequency) * (Math.pow(alist.get(i).value - cmeans[groupid], 2)));
    }
    cvars[groupid] = svar;
  }

  /**
   * Moves each break point one position at a time into the neighbouring class as long as the
   * combined variance of the two classes decreases, first upwards and then downwards.<br>
   * Runs at most two passes and stops early when a pass changes nothing.
   *
   * @param alist       the sorted data values
   * @param breaksCount the number of classes
   * @param cBreaks     the index of the breaks between classes
   * @param cMeans      the class means
   * @param cVars       the class variances
   * @return whether a break was moved
   * @throws BreaksException if a class is empty
   */
  private boolean adjustBreaks(List<ClassBreaksData> alist, int breaksCount, int cBreaks[], double cMeans[], double cVars[])
      throws BreaksException {
    boolean run = true;
    int iterations = 0;

    double[] tempMeans = new double[MAX_CLASSBREAKS], tempVars = new double[MAX_CLASSBREAKS];

    while ((iterations < 2) && run) {
      if (iterations == 0) { // the first pass decides whether a second one is needed
        run = false;
      }

      for (int i = 0; i < breaksCount - 1; i++) {
        while (cBreaks[i + 1] + 1 != cBreaks[i + 2]) {
          cBreaks[i + 1]++;

          computeClassStats(alist, cBreaks, i, tempMeans, tempVars);
          computeClassStats(alist, cBreaks, i + 1, tempMeans, tempVars);
          if (tempVars[i] + tempVars[i + 1] < cVars[i] + cVars[i + 1]) {
            cVars[i] = tempVars[i];
            cVars[i + 1] = tempVars[i + 1];
            cMeans[i] = tempMeans[i];
            cMeans[i + 1] = tempMeans[i + 1];
            run = true;
            continue;
          }

          cBreaks[i + 1]--;
          break;
        }
      }

      for (int i = breaksCount - 1; i > 0; i--) {
        while (cBreaks[i] != cBreaks[i - 1] + 1) {
          cBreaks[i]--;

          computeClassStats(alist, cBreaks, i - 1, tempMeans, tempVars);
          computeClassStats(alist, cBreaks, i, tempMeans, tempVars);
          if (tempVars[i - 1] + tempVars[i] < cVars[i - 1] + cVars[i]) {
            cVars[i - 1] = tempVars[i - 1];
            cVars[i] = tempVars[i];
            cMeans[i - 1] = tempMeans[i - 1];
            cMeans[i] = tempMeans[i];
            run = true;
            continue;
          }

          cBreaks[i]++;
          break;
        }
      }

      iterations++;
    } // End of While

    return run;
  }

  class BreaksException extends Exception {

  }

}
