package org.apache.hadoop.hbase.transaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.secondaryindex.GlobalIndexAdmin;
import org.apache.hadoop.hbase.secondaryindex.indexbuilder.SecondaryIndex;
import org.apache.hadoop.hbase.secondaryindex.indexbuilder.SecondaryIndexUtil;
import org.apache.hadoop.hbase.transaction.timestamp.BaseTimestampOracle;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Stand-in for the host's transaction, with snapshot isolation on plain HBase cells: reads see
 * what was committed before the start timestamp, puts are buffered, and commit() writes them all
 * with one commit timestamp unless a written column has a version newer than the start (a write
 * conflict). The themis global indexes of a table it writes are kept in the same commit. Commits
 * and the taking of start timestamps are serialized by one lock in this process; isolation between
 * processes is outside the stand-in.
 */
public class Transaction {
  /** A monitor, not a java.util.concurrent lock: a stopped thread releases it. */
  private static final Object LOCK = new Object();
  /**
   * Commits run here, so that a caller stopped in the middle (Thread.stop) never leaves a commit
   * half written or releases the lock while its writes are still on their way.
   */
  private static final ExecutorService COMMITTER = Executors.newSingleThreadExecutor(
      new ThreadFactory() {
        public Thread newThread(Runnable r) {
          Thread t = new Thread(r, "transaction-committer");
          t.setDaemon(true);
          return t;
        }
      });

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
    Get g = new Get(get.getGet());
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
    Scan s = new Scan(scan.getScan());
    s.setTimeRange(0, startTs);
    HTableInterface table = connection.getTable(tableName);
    return new TransactionScanner(table, table.getScanner(s));
  }

  public void put(byte[] tableName, TransactionPut put) {
    add(puts, tableName, put.getPut());
  }

  public void commit() throws IOException {
    final Map<byte[], Map<byte[], SecondaryIndex>> indexes =
        new TreeMap<byte[], Map<byte[], SecondaryIndex>>(Bytes.BYTES_COMPARATOR);
    for (byte[] tableName : puts.keySet()) {
      indexes.put(tableName, GlobalIndexAdmin.getIndexes(connection.getHTableDescriptor(
          TableName.valueOf(tableName)), GlobalIndexAdmin.THEMIS_GLOBAL_INDEX));
    }
    Future<Void> done = COMMITTER.submit(new Callable<Void>() {
      public Void call() throws IOException {
        synchronized (LOCK) {
          write(indexes);
        }
        return null;
      }
    });
    try {
      done.get();
    } catch (ExecutionException e) {
      throw e.getCause() instanceof IOException ? (IOException) e.getCause()
          : new IOException(e.getCause());
    } catch (InterruptedException e) {
      throw new IOException(e);
    }
  }

  private void write(Map<byte[], Map<byte[], SecondaryIndex>> indexes) throws IOException {
    Map<byte[], List<Put>> writes = new TreeMap<byte[], List<Put>>(Bytes.BYTES_COMPARATOR);
    Map<byte[], List<byte[]>> deletes = new TreeMap<byte[], List<byte[]>>(
        Bytes.BYTES_COMPARATOR);
    for (Map.Entry<byte[], List<Put>> e : puts.entrySet()) {
      Result[] latest = checkConflicts(e.getKey(), e.getValue(), indexes.get(e.getKey()));
      for (int i = 0; i < latest.length; i++) {
        Put p = e.getValue().get(i);
        add(writes, e.getKey(), p);
        indexWrites(e.getKey(), p, latest[i], indexes.get(e.getKey()), writes, deletes);
      }
    }
    long commitTs = oracle.getTimestamp();
    for (Map.Entry<byte[], List<Put>> e : writes.entrySet()) {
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
    for (Map.Entry<byte[], List<byte[]>> e : deletes.entrySet()) {
      List<Delete> stamped = new ArrayList<Delete>();
      for (byte[] row : e.getValue()) {
        stamped.add(new Delete(row).deleteColumns(SecondaryIndexUtil.HYPERBASE_INDEX_FAMILY,
            SecondaryIndexUtil.HYPERBASE_INDEX_QUALIFIER, commitTs));
      }
      HTableInterface table = connection.getTable(e.getKey());
      try {
        table.delete(stamped);
      } finally {
        table.close();
      }
    }
  }

  /**
   * Reads the newest version of every column the puts write, and of the indexed columns, and
   * throws when a written column has a version newer than the start. The index writes follow
   * from the data rows, so their conflicts are the data rows' conflicts.
   */
  private Result[] checkConflicts(byte[] tableName, List<Put> list,
      Map<byte[], SecondaryIndex> indexes) throws IOException {
    List<Get> gets = new ArrayList<Get>();
    for (Put p : list) {
      Get g = new Get(p.getRow());
      for (Cell c : cells(p)) {
        g.addColumn(CellUtil.cloneFamily(c), CellUtil.cloneQualifier(c));
      }
      for (SecondaryIndex index : indexes.values()) {
        for (byte[][] column : index.getIndexedColumns()) {
          g.addColumn(column[0], column[1]);
        }
      }
      gets.add(g);
    }
    HTableInterface table = connection.getTable(tableName);
    Result[] latest;
    try {
      latest = table.get(gets);
    } finally {
      table.close();
    }
    for (int i = 0; i < latest.length; i++) {
      Put p = list.get(i);
      for (Cell c : latest[i].isEmpty() ? new ArrayList<Cell>() : latest[i].listCells()) {
        if (c.getTimestamp() >= startTs
            && p.has(CellUtil.cloneFamily(c), CellUtil.cloneQualifier(c))) {
          throw new IOException("Write conflict on row " + Bytes.toStringBinary(p.getRow())
              + " of table " + Bytes.toString(tableName) + ": a newer version than the start "
              + startTs + " was committed");
        }
      }
    }
    return latest;
  }

  /**
   * For each themis global index of the table that the put writes: the index row of the
   * previous values is deleted and the new one put.
   */
  private static void indexWrites(byte[] tableName, Put p, Result latest,
      Map<byte[], SecondaryIndex> indexes, Map<byte[], List<Put>> writes,
      Map<byte[], List<byte[]>> deletes) {
    for (Map.Entry<byte[], SecondaryIndex> index : indexes.entrySet()) {
      boolean written = false;
      for (byte[][] column : index.getValue().getIndexedColumns()) {
        written |= p.has(column[0], column[1]);
      }
      if (!written) {
        continue;
      }
      byte[] indexTable = SecondaryIndexUtil.getIndexTableName(tableName, index.getKey());
      List<Cell> after = cells(p);
      byte[] oldKey = null;
      if (!latest.isEmpty()) {
        after.addAll(latest.listCells());
        oldKey = index.getValue().getIndexKey(p.getRow(), latest.listCells());
      }
      byte[] newKey = index.getValue().getIndexKey(p.getRow(), after);
      if (oldKey != null && !Bytes.equals(oldKey, newKey)) {
        add(deletes, indexTable, oldKey);
      }
      if (newKey != null) {
        add(writes, indexTable, new Put(newKey).add(SecondaryIndexUtil.HYPERBASE_INDEX_FAMILY,
            SecondaryIndexUtil.HYPERBASE_INDEX_QUALIFIER, p.getRow()));
      }
    }
  }

  private static <T> void add(Map<byte[], List<T>> map, byte[] tableName, T item) {
    List<T> list = map.get(tableName);
    if (list == null) {
      list = new ArrayList<T>();
      map.put(tableName, list);
    }
    list.add(item);
  }

  private static List<Cell> cells(Put p) {
    List<Cell> all = new ArrayList<Cell>();
    for (List<Cell> cells : p.getFamilyCellMap().values()) {
      all.addAll(cells);
    }
    return all;
  }
}
