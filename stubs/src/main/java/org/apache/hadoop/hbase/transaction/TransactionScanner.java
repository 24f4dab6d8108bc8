/*
 * Passes next and iterator to the scanner, and close() closes the scanner, then its table.
 */
package org.apache.hadoop.hbase.transaction;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;

/**
 * Stand-in for the host's transactional scanner: the rows of a scan at a start timestamp.
 */
public class TransactionScanner {
  private final HTableInterface table;
  private final ResultScanner scanner;

  TransactionScanner(HTableInterface table, ResultScanner scanner) {
    this.table = table;
    this.scanner = scanner;
  }

  public Result next() throws IOException {
    return scanner.next();
  }

  public Iterator<Result> iterator() {
    return scanner.iterator();
  }

  public void close() throws IOException {
    scanner.close();
    table.close();
  }
}
