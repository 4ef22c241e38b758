package com.esri.sds.core.util;

/**
 * A token that {@link SqlScanner} reads from a SQL string.
 */
class SqlToken {
}
