package com.esri.sds.util;

/**
 * Escapes text for HTML, so that a value echoed in a message cannot carry markup.
 */
public class XSSPrevention {
  /**
   * @param value     the text to escape, or null
   * @param attribute whether quotes are escaped too, for a value inside an attribute
   * @return the escaped text, or null for null
   */
  public String encode(String value, boolean attribute) {
    if (value == null) {
      return null;
    }
    // & goes first so that the &lt; made from < is not escaped again: "<a&b>" becomes
    // "&lt;a&amp;b&gt;".
    String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    return attribute ? escaped.replace("\"", "&quot;").replace("'", "&#39;") : escaped;
  }
}
