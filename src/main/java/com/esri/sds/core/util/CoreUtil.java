package com.esri.sds.core.util;

import java.util.Set;

public final class CoreUtil {
  /**
   * The capability names that allow editing.
   */
  public static final Set<String> editCapabilities = Set.of("Create", "Update", "Delete", "Editing");

  /**
   * Holds only static members and is never instantiated.
   */
  private CoreUtil() {
  }

  /**
   * @return whether the text is null, empty or only white space
   */
  public static boolean isBlank(String text) {
    // String.isBlank counts any Unicode white space, so "\t " is blank.
    return text == null || text.isBlank();
  }
}
