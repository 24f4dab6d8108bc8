package org.apache.hadoop.hbase.client;

/**
 * Stand-in for the host's local index scan. With the local index used and access to the main
 * data off, the scan reads only the index family, that is the rows' index entries.
 */
public class LocalIndexScan extends Scan {
  private boolean useLocalIndex;
  private byte[] indexFamily;
  private boolean accessMain = true;

  public LocalIndexScan(byte[] startRow, byte[] stopRow) {
    super(startRow, stopRow);
  }

  public void setUseLocalIndex(boolean useLocalIndex) {
    this.useLocalIndex = useLocalIndex;
    apply();
  }

  public void setIndexScan(Scan indexScan, byte[] family) {
    this.indexFamily = family;
    apply();
  }

  public void setAccessMain(boolean accessMain) {
    this.accessMain = accessMain;
    apply();
  }

  private void apply() {
    if (useLocalIndex && indexFamily != null && !accessMain) {
      getFamilyMap().clear();
      addFamily(indexFamily);
    }
  }
}
