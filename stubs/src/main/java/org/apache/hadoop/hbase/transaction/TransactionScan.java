package org.apache.hadoop.hbase.transaction;

import org.apache.hadoop.hbase.client.Scan;

/**
 * Stand-in for the host's transactional scan: read at the transaction's start timestamp.
 */
public class TransactionScan {
  private final Scan scan;

  public TransactionScan() {
    this(new Scan());
  }

  public TransactionScan(Scan scan) {
    this.scan = scan;
  }

  public void addColumn(byte[] family, byte[] qualifier) {
    scan.addColumn(family, qualifier);
  }

  Scan getScan() {
    return scan;
  }
}
