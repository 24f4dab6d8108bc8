/*
 * A null result from the expression drops the row and empties its cells; parseFrom reads a Java
 * object stream, so the expression's classes must be on the reader's classpath.
 */
package org.apache.hadoop.hbase.filter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.expr.ExprInterface;

/**
 * Stand-in for the host's expression filter: a server-side filter that keeps a row when its
 * expression holds on the row's cells. The expression is sent to the region server serialized.
 */
public class ExprFilter extends FilterBase {
  private final ExprInterface expr;
  private boolean filterRow;

  public ExprFilter(ExprInterface expr) {
    this.expr = expr;
  }

  @Override
  public boolean hasFilterRow() {
    return true;
  }

  @Override
  public void filterRowCells(List<Cell> cells) {
    filterRow = expr.eval(cells) == null;
    if (filterRow) {
      cells.clear();
    }
  }

  @Override
  public boolean filterRow() {
    return filterRow;
  }

  @Override
  public void reset() {
    filterRow = false;
  }

  @Override
  public byte[] toByteArray() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(expr);
    out.close();
    return bytes.toByteArray();
  }

  public static ExprFilter parseFrom(byte[] bytes) throws DeserializationException {
    try {
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
      return new ExprFilter((ExprInterface) in.readObject());
    } catch (IOException e) {
      throw new DeserializationException(e);
    } catch (ClassNotFoundException e) {
      throw new DeserializationException(e);
    }
  }
}
