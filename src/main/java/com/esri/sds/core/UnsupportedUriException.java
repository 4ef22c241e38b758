package com.esri.sds.core;

/**
 * Thrown when a request names a resource that does not exist.
 */
public class UnsupportedUriException extends Exception {
}
