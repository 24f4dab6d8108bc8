package org.apache.hadoop.hbase.transaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.transaction.timestamp.BaseTimestampOracle;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Stand-in for the host's transaction, with snapshot isolation on plain HBase cells: reads see
 * what was committed before the start timestamp, puts are buffered, and commit() writes them all
 * with one commit timestamp unless a written column has a version newer than the start (a write
 * conflict). Commits and the taking of start timestamps are serialized by one lock in this
 * process; isolation between processes is outside the stand-in.
 */
public class Transaction {
  private static final Object LOCK = new Object();

  private final HConnection connection;
  private final BaseTimestampOracle oracle;
  private final long startTs;
  private final Map<byte[], List<Put>> puts = new TreeMap<byte[], List<Put>>(
      Bytes.BYTES_COMPARATOR);

  public Transaction(HConnection connection) throws IOException {
    this(connection.getConfiguration(), connection);
  }

  public Transaction(Configuration conf, HConnection connection) throws IOException {
    this.connection = connection;
    this.oracle = BaseTimestampOracle.create(conf);
    synchronized (LOCK) {
      startTs = oracle.getTimestamp();
    }
  }

  public Result get(byte[] tableName, TransactionGet get) throws IOException {
    Get g = get.getGet();
    g.setTimeRange(0, startTs);
    HTableInterface table = connection.getTable(tableName);
    try {
      return table.get(g);
    } finally {
      table.close();
    }
  }

  public TransactionScanner getScanner(byte[] tableName, TransactionScan scan)
      throws IOException {
    Scan s = scan.getScan();
    s.setTimeRange(0, startTs);
    HTableInterface table = connection.getTable(tableName);
    return new TransactionScanner(table, table.getScanner(s));
  }

  public void put(byte[] tableName, TransactionPut put) {
    List<Put> list = puts.get(tableName);
    if (list == null) {
      list = new ArrayList<Put>();
      puts.put(tableName, list);
    }
    list.add(put.getPut());
  }

  public void commit() throws IOException {
    synchronized (LOCK) {
      for (Map.Entry<byte[], List<Put>> e : puts.entrySet()) {
        checkConflicts(e.getKey(), e.getValue());
      }
      long commitTs = oracle.getTimestamp();
      for (Map.Entry<byte[], List<Put>> e : puts.entrySet()) {
        List<Put> stamped = new ArrayList<Put>(e.getValue().size());
        for (Put p : e.getValue()) {
          Put s = new Put(p.getRow(), commitTs);
          for (Cell c : cells(p)) {
            s.add(CellUtil.cloneFamily(c), CellUtil.cloneQualifier(c), commitTs,
                CellUtil.cloneValue(c));
          }
          stamped.add(s);
        }
        HTableInterface table = connection.getTable(e.getKey());
        try {
          table.put(stamped);
        } finally {
          table.close();
        }
      }
    }
  }

  private void checkConflicts(byte[] tableName, List<Put> list) throws IOException {
    List<Get> gets = new ArrayList<Get>();
    for (Put p : list) {
      for (Cell c : cells(p)) {
        Get g = new Get(p.getRow());
        g.addColumn(CellUtil.cloneFamily(c), CellUtil.cloneQualifier(c));
        g.setTimeRange(startTs, Long.MAX_VALUE);
        gets.add(g);
      }
    }
    HTableInterface table = connection.getTable(tableName);
    try {
      for (Result r : table.get(gets)) {
        if (!r.isEmpty()) {
          throw new IOException("Write conflict on row " + Bytes.toStringBinary(r.getRow())
              + " of table " + Bytes.toString(tableName) + ": a newer version than the start "
              + startTs + " was committed");
        }
      }
    } finally {
      table.close();
    }
  }

  private static List<Cell> cells(Put p) {
    List<Cell> all = new ArrayList<Cell>();
    for (List<Cell> cells : p.getFamilyCellMap().values()) {
      all.addAll(cells);
    }
    return all;
  }
}
