/*
 * Each AllocateTransaction call builds a new Transaction from the held configuration and
 * connection.
 */
package org.apache.hadoop.hbase.transaction;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HConnection;

/**
 * Stand-in for the host's transaction manager: starts transactions on one connection.
 */
public class TransactionManager {
  private final Configuration conf;
  private final HConnection connection;

  public TransactionManager(Configuration conf, HConnection connection) {
    this.conf = conf;
    this.connection = connection;
  }

  public Transaction AllocateTransaction() throws IOException {
    return new Transaction(conf, connection);
  }
}
