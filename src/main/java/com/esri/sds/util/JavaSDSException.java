package com.esri.sds.util;

/**
 * An error of the feature service that carries one of the {@link SDSErrorCodes} codes.
 */
public class JavaSDSException extends RuntimeException {
  /**
   * One of the SDSErrorCodes codes, for the caller to report.
   */
  private final int code;

  /**
   * Unchecked, so callers need not declare it.
   */
  public JavaSDSException(int code, String message, Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  public JavaSDSException(int code, String message) {
    this(code, message, null);
  }

  public int getCode() {
    return code;
  }
}
