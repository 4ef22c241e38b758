package com.esri.sds.core.renderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClassifyStandardDeviation extends ClassifyBase {

	private double interval;
	private double stdDev;
	
	private double mean;
	private static final String[] messages;
	static {
		String[] arrayOfStrings = new String[2];
		arrayOfStrings[0] = decode("");
		arrayOfStrings[1] = decode("");
		messages = arrayOfStrings;
	}

	// Reverses the XOR encoding of the message table
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 18;
				break;
			case 1:
				key = 62;
				break;
			case 2:
				key = 72;
				break;
			case 3:
				key = 11;
				break;
			default:
				key = 118;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public ClassifyStandardDeviation() {
	}

	/**
	 * Gets the standard deviation interval
	 * @return
	 */
	public double getInterval() {
		return interval;
	}

	/**
	 * Sets the standard deviation interval
	 * @param interval
	 */
	public void setInterval(double interval) {
		this.interval = interval;
	}

	/**
	 * Gets the standard deviation
	 * @return
	 */
	public double getStdDev() {
		return stdDev;
	}

	/**
	 * Sets the standard deviation
	 * @param stdDev
	 */
	public void setStdDev(double stdDev) {
		this.stdDev = stdDev;
	}

	/**
	 * Gets the mean
	 * @return
	 */
	public double getMean() {
		return mean;
	}

	/**
	 * Sets the mean
	 * @param mean
	 */
	public void setMean(double mean) {
		this.mean = mean;
	}

	/**
	 * Calculates the class breaks for standard dev
	 */
	@Override
	public List<Double> classify(List<ClassBreaksData> data, int numberOfClasses) {
		List<Double> classBreaks = new ArrayList<>();

		//check for null input
		if (data == null) {
			throw new NullPointerException(messages[0]);
		}

		//check if stdDevInterval is between 0.25 and 1.0
		if (this.interval < 0.25 || this.interval > 1) {
			throw new IllegalArgumentException(messages[1]);
		}

		if (data.size() == 0) {
			return classBreaks;
		}

		Collections.sort(data);

		//number of data points
		int count = data.size();

		//first (smallest) and last (largest) values of the sorted data set
		double dataMin = data.get(0).value;
		double dataMax = data.get(count - 1).value;

		//Determine the number of class breaks to use and their values
		double width = this.stdDev * this.interval;

		int currentIndex = 0;
		if (width == 0) {
			//Zero width: only the smallest value is used as a class break
			classBreaks.add(0, dataMin);
			return classBreaks;
		} else {
			double classVal = this.mean - 3.0 * this.stdDev + width / 2.0;

			//step through three standard deviations around the mean, keeping the breaks inside the data range
			while (classVal <= this.mean + 3.0 * this.stdDev - width / 2.0) {
				if (classVal >= dataMin && classVal <= dataMax) {
					classBreaks.add(classVal);
					currentIndex++;
				}
				classVal += width;
			}

			if (currentIndex == 0) {
				return classBreaks;
			}

			//If the last class break is below the largest value,
			//add a break at the largest value.
			if (dataMax > classBreaks.get(currentIndex - 1)) {
				classBreaks.add(dataMax);
				currentIndex++;
			}
		}

		//Now set the smallest value as the first class break
		classBreaks.add(0, dataMin);

		return classBreaks;
	}
}
