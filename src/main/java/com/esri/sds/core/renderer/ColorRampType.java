/*
 * Names the kinds of color ramp; algorithmic is the only one.
 */
package com.esri.sds.core.renderer;

public enum ColorRampType {
  algorithmic
}
