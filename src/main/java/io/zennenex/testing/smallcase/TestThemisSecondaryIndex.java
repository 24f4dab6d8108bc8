/*
 * Creates a table whose family is flagged for Themis transactions and attaches a global index on
 * f:c. Ten threads each commit a thousand single-row transactions that write f:c. The test then
 * adds a second index on f:c1, reruns the ten writers against f:c1 on the same row keys, and runs
 * two timed transactional filtered scans, one per column, printing every match. manager and
 * connection come from startup and are shared by all threads, while tableName is set in run and
 * used by teardown, so the calls must go startup, run, teardown in that order.
 */
package io.zennenex.testing.smallcase;

import io.zennenex.testing.framework.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.secondaryindex.GlobalIndexAdmin;
import org.apache.hadoop.hbase.secondaryindex.indexbuilder.CombineIndex;
import org.apache.hadoop.hbase.secondaryindex.indexbuilder.SecondaryIndex;
import org.apache.hadoop.hbase.secondaryindex.indexbuilder.SecondaryIndexUtil;
import org.apache.hadoop.hbase.transaction.Transaction;
import org.apache.hadoop.hbase.transaction.TransactionManager;
import org.apache.hadoop.hbase.transaction.TransactionPut;
import org.apache.hadoop.hbase.transaction.TransactionScan;
import org.apache.hadoop.hbase.transaction.TransactionScanner;
import org.apache.hadoop.hbase.util.Bytes;

public class TestThemisSecondaryIndex implements Test {

  HBaseAdmin admin = null;
  Configuration conf = HBaseConfiguration.create();
  final String namespace = "TestThemisSpace" + System.currentTimeMillis();
  final String tableQualifier = "TestThemisTable" + System.currentTimeMillis();
  final byte[] family = Bytes.toBytes("f");
  final byte[][] qualifiers = {Bytes.toBytes("c"), Bytes.toBytes("c1")};
  /**
   * Stays null until run assigns it; teardown dereferences it.
   */
  TableName tableName = null;
  String report = null;
  boolean isSucc = false;
  /**
   * A single manager on the shared connection allocates transactions for the main thread and for
   * every writer thread.
   */
  TransactionManager manager = null;
  HConnection connection = null;
  
  @Override
  public void startup() throws Exception {
    admin = new HBaseAdmin(conf);
    connection = HConnectionManager.createConnection(conf);
    manager = new TransactionManager(conf, connection);
  }

  @Override
  public void teardown() throws Exception {
    admin.disableTable(tableName);
    admin.deleteTable(tableName);
    admin.close();    
    connection.close();
  }

  @Override
  public void run() throws Exception {
    NamespaceDescriptor ndesc = NamespaceDescriptor.create(namespace).build();
    admin.createNamespace(ndesc);
    tableName = TableName.valueOf(Bytes.toBytes(namespace), Bytes.toBytes(tableQualifier));
    HTableDescriptor desc = new HTableDescriptor(tableName);
    HColumnDescriptor f = new HColumnDescriptor(family);
    desc.addFamily(f);
    // THEMIS_ENABLE is set on the same descriptor object that was already added to desc, before
    // createTable sends the schema.
    f.setValue("THEMIS_ENABLE", "true");
    admin.createTable(desc);
    
    GlobalIndexAdmin indexAdmin = new GlobalIndexAdmin(conf);
    // The pattern names the indexed column as family:qualifier, here f:c; the second pattern below
    // differs only in naming f:c1.
    String UP_COMBINE_INDEX = CombineIndex.class.getName() + "|INDEXED=" + Bytes.toString(family) + ":"
        + Bytes.toString(qualifiers[0]) + ":10" + "|rowKey:rowKey:7,DCOP=true,UPDATE=true";
    SecondaryIndex simpleIndex = SecondaryIndexUtil.createSecondaryIndexFromPattern(UP_COMBINE_INDEX);
    // The index is registered before any writes, so every transaction committed below targets a
    // table that already carries it.
    indexAdmin.addThemisGlobalIndex(tableName.getName(), simpleIndex, Bytes.toBytes("index"));
    
    List<Thread> threads = new ArrayList<Thread>(10);
    // Thread i gets the prefix Thread<i>_ and writes rows Thread<i>_key0 to Thread<i>_key999, so
    // the ten threads produce 10 x 1000 = 10,000 distinct rows.
    for (int i = 0; i < 10; i++) {
      threads.add(new InsertThread("Thread" + i + "_", 0));
    }

    for (Thread t : threads) {
      t.start();
    }

    // All threads are started before any join, so they write concurrently; joining each one
    // ensures every write loop has ended before the second index is added.
    for (Thread t : threads) {
      t.join();
    }

    UP_COMBINE_INDEX = CombineIndex.class.getName() + "|INDEXED=" + Bytes.toString(family) + ":"
        + Bytes.toString(qualifiers[1]) + ":10" + "|rowKey:rowKey:7,DCOP=true,UPDATE=true";
    SecondaryIndex simpleIndex1 = SecondaryIndexUtil.createSecondaryIndexFromPattern(UP_COMBINE_INDEX);
    // index1 is registered after the first batch has finished, so the rows holding f:c already
    // exist, and the f:c1 writes all come afterwards.
    indexAdmin.addThemisGlobalIndex(tableName.getName(), simpleIndex1, Bytes.toBytes("index1"));
    
    threads.clear();
    for (int i = 0; i < 10; i++) {
      // The prefixes and keys match the first batch, but off 1 selects qualifier c1, so each of
      // the 10,000 rows ends up holding both f:c and f:c1.
      threads.add(new InsertThread("Thread" + i + "_", 1));
    }
    for (Thread t : threads) {
      t.start();
    }
    for (Thread t : threads) {
      t.join();
    }
    
    report = "create themis table succ, ";
    
    {// scan using the index
    Transaction t = manager.AllocateTransaction();
    Scan s = new Scan();
    s.addColumn(family, qualifiers[0]);
    // Thread 9 wrote Thread9_value999 at i = 999, so the single row expected to match is
    // Thread9_key999.
    SingleColumnValueFilter filter = new SingleColumnValueFilter(family, qualifiers[0],
        CompareFilter.CompareOp.EQUAL, Bytes.toBytes("Thread9_value999"));
    s.setFilter(filter);
    long bt = System.currentTimeMillis();
    TransactionScanner scanner = t.getScanner(tableName.getName(), new TransactionScan(s));
    Result result = null;
    while ((result = scanner.next()) != null) {
      dumpResult(result);
      Cell kv = result.getColumnLatestCell(family, qualifiers[0]);
      // The scan asked only for f:c, so that column's latest cell is printed after the full dump.
      System.err.println(Bytes.toString(kv.getValue()));
    }
    scanner.close();
    long et = System.currentTimeMillis();
    report = report + "time : " + (et - bt) + ", ";
    }
    
    {
      Transaction t = manager.AllocateTransaction();
      Scan s = new Scan();
      s.addColumn(family, qualifiers[1]);
      SingleColumnValueFilter filter = new SingleColumnValueFilter(family, qualifiers[1],
          CompareFilter.CompareOp.EQUAL, Bytes.toBytes("Thread9_value999"));
      s.setFilter(filter);
      long bt = System.currentTimeMillis();
      // The same lookup is made against f:c1, where the second batch wrote the identical value
      // under the same row key.
      TransactionScanner scanner = t.getScanner(tableName.getName(), new TransactionScan(s));
      Result result = null;
      while ((result = scanner.next()) != null) {
        dumpResult(result);
        Cell kv = result.getColumnLatestCell(family, qualifiers[1]);
        System.err.println(Bytes.toString(kv.getValue()));
      }
      scanner.close();
      long et = System.currentTimeMillis();
      report = report + "time : " + (et - bt) + ".";
      }
    
    // Success depends only on tableExists; the rows matched by the scans are printed but do not
    // affect isSucc.
    isSucc = admin.tableExists(tableName);
    // Both indexes are dropped here, before teardown deletes the table.
    indexAdmin.dropThemisGlobalIndex(tableName.getName(), Bytes.toBytes("index"));
    indexAdmin.dropThemisGlobalIndex(tableName.getName(), Bytes.toBytes("index1"));
    indexAdmin.close();
  }
  
  
  /**
   * Writer thread: off indexes into qualifiers to pick the column, and prefix keeps each thread's
   * row keys apart.
   */
  private class InsertThread extends Thread {

    private String prefix = null;
    private int off;

    public InsertThread(String prefix, int off) {
      this.prefix = prefix;
      this.off = off;
    }

    @Override
    public void run() {

      try {
        for (int i = 0; i < 1000; i++) {
          // Each row uses its own transaction, which is committed before the next one is
          // allocated.
          Transaction t = manager.AllocateTransaction();
          Put p = new Put(Bytes.toBytes(prefix + "key" + i));
          p.add(family, qualifiers[off], Bytes.toBytes(prefix + "value" + i));
          t.put(tableName.getName(), new TransactionPut(p));
          t.commit();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

  }

  @Override
  public boolean isSucc() {
    return isSucc;
  }

  @Override
  public String generateReport() {
    return report;
  }

  @Override
  public String generateErrorMsg() {
    // This test never records an error message.
    return null;
  }
  
  /**
   * Prints one line per cell of the result with its row, timestamp, family, qualifier and value,
   * each decoded as a string.
   */
  private void dumpResult(Result result) {
    for (KeyValue rowKV : result.raw()) {
      System.out.print("Row key: " + Bytes.toString(rowKV.getRow()) + " ");
      System.out.print("Timestamp: " + rowKV.getTimestamp() + " ");
      System.out.print("Column Family: " + Bytes.toString(rowKV.getFamily()) + " ");
      System.out.print("Column:  " + Bytes.toString(rowKV.getQualifier()) + " ");
      System.out.println("Value: " + Bytes.toString(rowKV.getValue()) + " ");
    }
  }

}
