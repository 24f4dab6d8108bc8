package org.apache.hadoop.hbase.secondaryindex.indexbuilder;

import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;

/**
 * Stand-in for the host's secondary index definition, made from a pattern by
 * SecondaryIndexUtil.createSecondaryIndexFromPattern and carried as that pattern.
 */
public abstract class SecondaryIndex {
  private String pattern;

  /** Takes the pattern apart; called once, right after construction. */
  protected void init(String pattern) {
    this.pattern = pattern;
  }

  /** The {family, qualifier} pairs whose values make up the index key. */
  public abstract List<byte[][]> getIndexedColumns();

  /**
   * The index key of a row with the given cells (the newest value of a column comes first), or
   * null where an indexed column is missing.
   */
  public abstract byte[] getIndexKey(byte[] row, List<Cell> cells);

  public HyperbaseProtos.SecondaryIndex toPb() {
    return new HyperbaseProtos.SecondaryIndex(pattern);
  }
}
