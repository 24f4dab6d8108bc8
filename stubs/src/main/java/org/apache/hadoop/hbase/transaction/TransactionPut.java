package org.apache.hadoop.hbase.transaction;

import org.apache.hadoop.hbase.client.Put;

/**
 * Stand-in for the host's transactional put: the cells a transaction writes to one row, given
 * their timestamp at commit.
 */
public class TransactionPut {
  private final Put put;

  public TransactionPut(byte[] row) {
    this(new Put(row));
  }

  public TransactionPut(Put put) {
    this.put = put;
  }

  public TransactionPut add(byte[] family, byte[] qualifier, byte[] value) {
    put.add(family, qualifier, value);
    return this;
  }

  Put getPut() {
    return put;
  }
}
