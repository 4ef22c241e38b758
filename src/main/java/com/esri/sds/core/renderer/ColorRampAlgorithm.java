package com.esri.sds.core.renderer;

/**
 * How a color ramp steps from its first color to its last.
 */
public enum ColorRampAlgorithm {
  /**
   * Constant names are used verbatim by name() and valueOf, so renaming one changes the text it
   * matches.
   */
  esriCIELabAlgorithm,
  esriHSVAlgorithm,
  esriLabLChAlgorithm
}
