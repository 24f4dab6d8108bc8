package org.apache.hadoop.hbase.expr;

import java.io.Serializable;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.expr.result.Result;

/**
 * Stand-in for the host's expression. An expression is evaluated on the cells of one row; a
 * condition gives null where it does not hold. Expressions travel to the region server inside an
 * ExprFilter, hence Serializable.
 */
public interface ExprInterface extends Serializable {
  Result eval(List<Cell> row);
}
