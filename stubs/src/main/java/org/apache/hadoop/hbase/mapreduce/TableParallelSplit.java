package org.apache.hadoop.hbase.mapreduce;

import java.util.List;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

/**
 * Stand-in for the host's parallel table split: a row range [startRow, endRow) inside one region,
 * and the sub-ranges that cover it, to be scanned in parallel.
 */
public class TableParallelSplit {
  private final byte[] startRow;
  private final byte[] endRow;
  private final List<Pair<byte[], byte[]>> subSplits;

  public TableParallelSplit(byte[] startRow, byte[] endRow, List<Pair<byte[], byte[]>> subSplits) {
    this.startRow = startRow;
    this.endRow = endRow;
    this.subSplits = subSplits;
  }

  public byte[] getStartRow() {
    return startRow;
  }

  public byte[] getEndRow() {
    return endRow;
  }

  public List<Pair<byte[], byte[]>> getSubSplits() {
    return subSplits;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("[" + Bytes.toStringBinary(startRow) + ", "
        + Bytes.toStringBinary(endRow) + "), sub splits :");
    for (Pair<byte[], byte[]> p : subSplits) {
      sb.append(" [").append(Bytes.toStringBinary(p.getFirst())).append(", ")
          .append(Bytes.toStringBinary(p.getSecond())).append(")");
    }
    return sb.toString();
  }
}
