package com.esri.sds.core.util;

import java.util.Set;

public final class CoreUtil {
  /**
   * The capability names that allow editing.
   */
  public static final Set<String> editCapabilities = Set.of("Create", "Update", "Delete", "Editing");

  private CoreUtil() {
  }

  /**
   * @return non-zero: a loop that breaks when this is zero visits every entry
   */
  static int b() {
    return 1;
  }

  /**
   * @return zero: a loop that stops when this is non-zero visits every entry
   */
  static int c() {
    return 0;
  }

  /**
   * @return whether the text is null, empty or only white space
   */
  public static boolean isBlank(String text) {
    return text == null || text.isBlank();
  }
}
