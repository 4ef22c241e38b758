/*
 * Holds a SQL string with a read position starting at zero, its length, a buffer and a current
 * token.
 */
package com.esri.sds.core.util;

class SqlScanner
{
  String sql;
  int position;
  int length;
  StringBuilder buffer;
  SqlToken token;

  public SqlScanner(String sqlString)
  {
    this.sql = sqlString;
    this.position = 0;
    this.length = sqlString.length();

    this.buffer = new StringBuilder();
  }
}
