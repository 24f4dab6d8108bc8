package org.apache.hadoop.hbase.client;

import java.util.Map;
import java.util.NavigableSet;

/**
 * Stand-in for the host's local index scan. With the local index used and access to the main
 * data off, the scan reads only the index scan's families, that is the rows' index entries.
 */
public class LocalIndexScan extends Scan {
  private boolean useLocalIndex;
  private Scan indexScan;
  private boolean accessMain = true;

  public LocalIndexScan(byte[] startRow, byte[] stopRow) {
    super(startRow, stopRow);
  }

  public void setUseLocalIndex(boolean useLocalIndex) {
    this.useLocalIndex = useLocalIndex;
    apply();
  }

  public void setIndexScan(Scan indexScan, byte[] family) {
    this.indexScan = indexScan;
    if (!indexScan.hasFamilies()) {
      indexScan.addFamily(family);
    }
    apply();
  }

  public void setAccessMain(boolean accessMain) {
    this.accessMain = accessMain;
    apply();
  }

  private void apply() {
    if (useLocalIndex && indexScan != null && !accessMain) {
      getFamilyMap().clear();
      for (Map.Entry<byte[], NavigableSet<byte[]>> e : indexScan.getFamilyMap().entrySet()) {
        getFamilyMap().put(e.getKey(), e.getValue());
      }
    }
  }
}
