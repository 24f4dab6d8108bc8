package org.apache.hadoop.hbase.transaction;

import org.apache.hadoop.hbase.client.Get;

/**
 * Stand-in for the host's transactional get: read at the transaction's start timestamp.
 */
public class TransactionGet {
  private final Get get;

  public TransactionGet(byte[] row) {
    get = new Get(row);
  }

  public TransactionGet addColumn(byte[] family, byte[] qualifier) {
    get.addColumn(family, qualifier);
    return this;
  }

  Get getGet() {
    return get;
  }
}
