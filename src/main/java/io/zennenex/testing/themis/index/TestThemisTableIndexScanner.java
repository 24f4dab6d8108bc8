/*
 * Loads a transactional table that carries a global secondary index from ten concurrent writers,
 * then checks that a filtered scan finds exactly one row. startup() opens the admin, connection
 * and transaction manager that run() and teardown() share. run() creates a fresh namespace and
 * table, attaches the index, waits for the writers, scans and drops the index. teardown() then
 * removes the table and namespace. isSucc and report keep false and null unless run() reaches its
 * scan.
 */
package io.zennenex.testing.themis.index;

import io.zennenex.testing.framework.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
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

public class TestThemisTableIndexScanner implements Test {
  HBaseAdmin admin = null;
  Configuration conf = HBaseConfiguration.create();
  
  final String namespace = "TestThemisSpace" + System.currentTimeMillis();
  final String tableQualifier = "TestThemisTable" + System.currentTimeMillis();
  final byte[] family = Bytes.toBytes("f");
  /**
   * Entry 0, "c", is the column named in the index pattern, written by the threads and matched by
   * the scan filter.
   */
  final byte[][] qualifiers = {Bytes.toBytes("c"), Bytes.toBytes("c1")};
  
  TableName tableName = null;
  TableName indexTableName = null;
  final byte[] indexName = Bytes.toBytes("index");
  
  String report = null;
  boolean isSucc = false;
  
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
    // Relies on run() having set tableName, which it does only after creating the namespace. The
    // namespace is empty once run() has dropped the index.
    admin.disableTable(tableName);
    admin.deleteTable(tableName);
    admin.deleteNamespace(namespace);
    admin.close();
    connection.close();
  }

  @Override
  public void run() throws Exception {
    NamespaceDescriptor ndesc = NamespaceDescriptor.create(namespace).build();
    admin.createNamespace(ndesc);
    tableName = TableName.valueOf(Bytes.toBytes(namespace), Bytes.toBytes(tableQualifier));
    indexTableName = TableName.valueOf(Bytes.toBytes(namespace), SecondaryIndexUtil.getIndexTableName(Bytes.toBytes(tableQualifier), indexName));
    HTableDescriptor desc = new HTableDescriptor(tableName);
    HColumnDescriptor f = new HColumnDescriptor(family);
    desc.addFamily(f);
    f.setValue("THEMIS_ENABLE", "true");
    admin.createTable(desc);

    GlobalIndexAdmin indexAdmin = new GlobalIndexAdmin(conf);
    // The index spec is a pipe-separated pattern: the index class, then the indexed column f:c,
    // then the row-key part, parsed by createSecondaryIndexFromPattern.
    String UP_COMBINE_INDEX = CombineIndex.class.getName() + "|INDEXED=" + Bytes.toString(family) +
        ":" + Bytes.toString(qualifiers[0]) + ":10" +
        "|rowKey:rowKey:7,DCOP=true,UPDATE=true";
    
    SecondaryIndex simpleIndex = SecondaryIndexUtil.createSecondaryIndexFromPattern(UP_COMBINE_INDEX);
    // The index is added before any writer starts, so every row is written with it already in
    // place.
    indexAdmin.addThemisGlobalIndex(tableName.getName(), simpleIndex, indexName);
    
    List<Thread> threads = new ArrayList<Thread>(10);
    for (int i = 0; i < 10; i++) {
      // Offset 0 sends all writes to column "c"; the prefixes Thread0_ to Thread9_ keep the 10 ×
      // 1000 row keys and values distinct.
      threads.add(new InsertThread("Thread" + i + "_", 0));
    }
    for (Thread t : threads) {
      t.start();
    }
    for (Thread t : threads) {
      // Joining every thread means each commit has returned or failed before the scan begins.
      t.join();
    }
    
    report = "create themis table succ, ";
    Transaction t = manager.AllocateTransaction();
    Scan s = new Scan();
    s.addColumn(family, qualifiers[0]);
    // Thread9_value999 is written only by thread 9 on its last iteration (i = 999), as row
    // Thread9_key999, so a complete load gives exactly one match.
    SingleColumnValueFilter filter = new SingleColumnValueFilter(family, qualifiers[0], CompareFilter.CompareOp.EQUAL, Bytes.toBytes("Thread9_value999"));
    s.setFilter(filter);
    long bt = System.currentTimeMillis();
    TransactionScanner scanner = t.getScanner(tableName.getName(), new TransactionScan(s));
    Iterator<Result> iter = scanner.iterator();
    int count = 0;
    while(iter.hasNext()){
      Result result = iter.next();
      System.out.println(result);
      count++;
    }
    scanner.close();
    // The count is 0 if thread 9 stopped before i = 999.
    isSucc = (count == 1);
    long et = System.currentTimeMillis();
    report += "time : " + (et - bt) + ", ";
    
    indexAdmin.dropThemisGlobalIndex(tableName.getName(), indexName);
    indexAdmin.close();
  }
  
  /**
   * Inner class, so it reads tableName, manager, family and qualifiers from the enclosing test;
   * run() sets tableName before starting any thread.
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
        // Each row gets its own transaction, allocated, written and committed in turn, so each
        // thread makes 1000 commits.
        for (int i = 0; i < 1000; i++) {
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
    return null;
  }

}
