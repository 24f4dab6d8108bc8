package org.apache.hadoop.hbase.expr.result;

import java.io.Serializable;

/**
 * Stand-in for the host's expression result: a constant that a cell value can be matched
 * against. Results travel to the region server inside an ExprFilter, hence Serializable.
 */
public interface Result extends Serializable {
  boolean matches(byte[] value);
}
