package org.apache.hadoop.hbase.secondaryindex.indexbuilder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Stand-in for the host's combined index: its key is the segments of the pattern in order, each a
 * column's value or the row key ("rowKey:rowKey"), padded with zero bytes to its stated length and
 * never cut. Pattern: {@code CombineIndex|INDEXED=f:c:10|rowKey:rowKey:7,DCOP=true,UPDATE=true}.
 */
public class CombineIndex extends SecondaryIndex {
  private static final String ROW_KEY = "rowKey:rowKey";
  /** One {family, qualifier} per segment, null for the row key. */
  private final List<byte[][]> segments = new ArrayList<byte[][]>();
  private final List<Integer> lengths = new ArrayList<Integer>();

  @Override
  protected void init(String pattern) {
    super.init(pattern);
    String[] parts = pattern.split(",")[0].split("\\|");
    for (int i = 1; i < parts.length; i++) {
      String part = parts[i].startsWith("INDEXED=") ? parts[i].substring(8) : parts[i];
      int colon = part.lastIndexOf(':');
      String column = part.substring(0, colon);
      lengths.add(Integer.valueOf(part.substring(colon + 1)));
      if (column.equals(ROW_KEY)) {
        segments.add(null);
      } else {
        int split = column.indexOf(':');
        segments.add(new byte[][] { Bytes.toBytes(column.substring(0, split)),
            Bytes.toBytes(column.substring(split + 1)) });
      }
    }
  }

  @Override
  public List<byte[][]> getIndexedColumns() {
    List<byte[][]> columns = new ArrayList<byte[][]>();
    for (byte[][] s : segments) {
      if (s != null) {
        columns.add(s);
      }
    }
    return columns;
  }

  @Override
  public byte[] getIndexKey(byte[] row, List<Cell> cells) {
    ByteArrayOutputStream key = new ByteArrayOutputStream();
    for (int i = 0; i < segments.size(); i++) {
      byte[] value = segments.get(i) == null ? row : valueOf(segments.get(i), cells);
      if (value == null) {
        return null;
      }
      key.write(value, 0, value.length);
      for (int pad = value.length; pad < lengths.get(i); pad++) {
        key.write(0);
      }
    }
    return key.toByteArray();
  }

  private static byte[] valueOf(byte[][] column, List<Cell> cells) {
    for (Cell c : cells) {
      if (CellUtil.matchingColumn(c, column[0], column[1])) {
        return CellUtil.cloneValue(c);
      }
    }
    return null;
  }
}
