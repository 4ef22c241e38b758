package com.esri.sds.util;

/**
 * Thrown when a service is locked already.
 */
public class JavaSDSServiceLockedException extends JavaSDSException {
  public JavaSDSServiceLockedException(String serviceName) {
    // The message is the service name alone.
    super(SDSErrorCodes.SERVICE_LOCKED.getCode(), serviceName);
  }
}
