package org.apache.hadoop.hbase.secondaryindex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.coprocessor.BaseRegionObserver;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.wal.WALEdit;
import org.apache.hadoop.hbase.secondaryindex.indexbuilder.SecondaryIndex;
import org.apache.hadoop.hbase.secondaryindex.indexbuilder.SecondaryIndexUtil;

/**
 * Stand-in for the host's local index, on the region server (named in hbase-site.xml): a Put that
 * writes every indexed column gains the row's index entry, the cell HYPERBASE_INDEX_QUALIFIER of the
 * family that holds the index definition, whose value is the index key. The entry lives in the
 * row, so an update replaces it and a split keeps it with its row.
 */
public class LocalIndexObserver extends BaseRegionObserver {

  @Override
  public void prePut(ObserverContext<RegionCoprocessorEnvironment> ctx, Put put, WALEdit edit,
      Durability durability) throws IOException {
    HRegion region = ctx.getEnvironment().getRegion();
    for (HColumnDescriptor family : region.getTableDesc().getColumnFamilies()) {
      byte[] definition = family.getValue(SecondaryIndexUtil.LOCAL_INDEX);
      if (definition == null) {
        continue;
      }
      SecondaryIndex index = SecondaryIndexUtil.parseFrom(definition);
      List<Cell> cells = new ArrayList<Cell>();
      for (List<Cell> familyCells : put.getFamilyCellMap().values()) {
        cells.addAll(familyCells);
      }
      byte[] key = index.getIndexKey(put.getRow(), cells);
      if (key != null) {
        put.add(family.getName(), SecondaryIndexUtil.HYPERBASE_INDEX_QUALIFIER, key);
      }
    }
  }
}
