package org.apache.hadoop.hbase.expr;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.expr.result.BytesResult;
import org.apache.hadoop.hbase.expr.result.Result;

/**
 * Stand-in for the host's expression factory: a column variable, constants, and the IN and
 * multi-range conditions on a variable.
 */
public class ExprFactory {

  public static ExprInterface createVariableExpr(byte[] family, byte[] qualifier) {
    return new VariableExpr(family, qualifier);
  }

  public static ExprInterface createConstExpr(Result result) {
    return new ConstExpr(result);
  }

  /** Holds when the variable's value lies in any of the ranges. */
  public static ExprInterface createMultiBytesRangeExpr(ExprInterface variable,
      List<ExprInterface> ranges) {
    return new MatchExpr(variable, new ArrayList<ExprInterface>(ranges));
  }

  /** Holds when the variable's value equals a member of the constant. */
  public static ExprInterface createInExpr(ExprInterface variable, ExprInterface constant) {
    ArrayList<ExprInterface> constants = new ArrayList<ExprInterface>();
    constants.add(constant);
    return new MatchExpr(variable, constants);
  }

  /** The newest value of one column, or null where the row lacks it. */
  static class VariableExpr implements ExprInterface {
    private static final long serialVersionUID = 1L;
    private final byte[] family;
    private final byte[] qualifier;

    VariableExpr(byte[] family, byte[] qualifier) {
      this.family = family;
      this.qualifier = qualifier;
    }

    public Result eval(List<Cell> row) {
      for (Cell c : row) {
        if (CellUtil.matchingColumn(c, family, qualifier)) {
          return BytesResult.getInstance(CellUtil.cloneValue(c));
        }
      }
      return null;
    }
  }

  static class ConstExpr implements ExprInterface {
    private static final long serialVersionUID = 1L;
    private final Result result;

    ConstExpr(Result result) {
      this.result = result;
    }

    public Result eval(List<Cell> row) {
      return result;
    }
  }

  /** Gives the variable's value where one of the constants matches it, else null. */
  static class MatchExpr implements ExprInterface {
    private static final long serialVersionUID = 1L;
    private final ExprInterface variable;
    private final ArrayList<ExprInterface> constants;

    MatchExpr(ExprInterface variable, ArrayList<ExprInterface> constants) {
      this.variable = variable;
      this.constants = constants;
    }

    public Result eval(List<Cell> row) {
      BytesResult value = (BytesResult) variable.eval(row);
      if (value != null) {
        for (ExprInterface c : constants) {
          if (c.eval(row).matches(value.getValue())) {
            return value;
          }
        }
      }
      return null;
    }
  }
}
