/*
 * Checks that a Themis global secondary index stays in step with its data table. run creates a
 * Themis-enabled table and adds a combined index on column f:c. It loads the table from ten
 * threads that each commit 1000 single-row transactions, then counts rows in the data table and in
 * the index table with transactional scans, and passes only when the two counts match. Both scan
 * times go into the report, which also serves as the error message. startup must run first, since
 * run and teardown use its admin, connection and manager.
 */
package io.zennenex.testing.themis.index;

import io.zennenex.testing.framework.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.math.RandomUtils;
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

public class TestThemisTableIndexConsistent implements Test {

    HBaseAdmin admin = null;
    Configuration conf = HBaseConfiguration.create();
    final String namespace = "TestThemisSpace" + System.currentTimeMillis();
    final String tableQualifier = "TestThemisTable" + System.currentTimeMillis();
    final byte[] family = Bytes.toBytes("f");
    /**
     * Only qualifiers[0], c, is indexed. InsertThread writes the qualifier at its off index, and
     * run passes 0 to every thread.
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
        // remove the table and its namespace
        admin.disableTable(tableName);
        admin.deleteTable(tableName);
        admin.deleteNamespace(namespace);
        admin.close();
        connection.close();
    }

    @Override
    public void run() throws Exception {
        // create table
        NamespaceDescriptor ndesc = NamespaceDescriptor.create(namespace).build();
        admin.createNamespace(ndesc);
        tableName = TableName.valueOf(Bytes.toBytes(namespace), Bytes.toBytes(tableQualifier));
        // The index table name is derived from the table qualifier and the index name and placed
        // in the same namespace, so the count scan below can address it directly.
        indexTableName = TableName.valueOf(Bytes.toBytes(namespace),
                SecondaryIndexUtil.getIndexTableName(Bytes.toBytes(tableQualifier), indexName));
        HTableDescriptor desc = new HTableDescriptor(tableName);
        HColumnDescriptor f = new HColumnDescriptor(family);
        desc.addFamily(f);
        f.setValue("THEMIS_ENABLE", "true");
        admin.createTable(desc);

        // create index
        GlobalIndexAdmin indexAdmin = new GlobalIndexAdmin(conf);
        // The pattern string names the index builder class and its options, and SecondaryIndexUtil
        // parses it into the index definition. Its family and qualifier come from the fields, so
        // it indexes column f:c.
        String UP_COMBINE_INDEX = CombineIndex.class.getName() + "|" + "INDEXED" + "="
                + Bytes.toString(family)
                + ":" + Bytes.toString(qualifiers[0]) + ":10" + "|rowKey:rowKey:7,DCOP=true,UPDATE=true";
        SecondaryIndex simpleIndex = SecondaryIndexUtil.createSecondaryIndexFromPattern(UP_COMBINE_INDEX);
        indexAdmin.addThemisGlobalIndex(tableName.getName(), simpleIndex, indexName);

        // insert data
        List<Thread> threads = new ArrayList<>(10);
        // Every thread gets its own prefix and off 0, so all of them write the indexed column.
        for (int i = 0; i < 10; ++i) {
            threads.add(new InsertThread("Thread" + i + "_", 0));
        }
        for (Thread t : threads) {
            t.start();
        }
        for (Thread t : threads) {
            t.join();
        }
        report = "create themis table succ, ";
        // Each row the scan returns with column c adds one to the count; the row contents are not
        // inspected.
        int originalTableCount = 0;
        Transaction t = manager.AllocateTransaction();
        TransactionScan themisScan = new TransactionScan();
        themisScan.addColumn(family, qualifiers[0]);
        // The timing covers opening the scanner, iterating it and closing it.
        long bt = System.currentTimeMillis();
        TransactionScanner scanner = t.getScanner(tableName.getName(), themisScan);
        Iterator<Result> iter = scanner.iterator();
        while (iter.hasNext()) {
            iter.next();
            originalTableCount = originalTableCount + 1;
        }
        scanner.close();
        long et = System.currentTimeMillis();
        report += "scan original table time : " + (et - bt) + ", ";

        int indexTableCount = 0;
        Transaction t1 = manager.AllocateTransaction();
        TransactionScan themisScan1 = new TransactionScan();
        // The scan requests only the index column that SecondaryIndexUtil defines, so the count is
        // of index rows holding that column.
        themisScan1.addColumn(SecondaryIndexUtil.HYPERBASE_INDEX_FAMILY, SecondaryIndexUtil.HYPERBASE_INDEX_QUALIFIER);
        long bt1 = System.currentTimeMillis();
        TransactionScanner scanner1 = t1.getScanner(indexTableName.getName(), themisScan1);
        Iterator<Result> iter1 = scanner1.iterator();
        while (iter1.hasNext()) {
            iter1.next();
            indexTableCount = indexTableCount + 1;
        }
        scanner1.close();
        long et1 = System.currentTimeMillis();
        report += "scan index table time : " + (et1 - bt1) + ".";

        // A pass needs equal counts. For example, 9990 data rows against 9985 index rows fails,
        // and both numbers are appended to the report.
        this.isSucc = (indexTableCount == originalTableCount);
        if (!this.isSucc) {
            report += " Result count is not equal. Original count: " + originalTableCount + ". Index count: " + indexTableCount;
        }
        // Reached only when nothing above throws. The teardown does not drop the index, so its
        // namespace can be deleted only after this.
        indexAdmin.dropThemisGlobalIndex(tableName.getName(), indexName);
        indexAdmin.close();
    }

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
                for (int i = 0; i < 1000; ++i) {
                    Transaction t = manager.AllocateTransaction();
                    // Keys are drawn at random from 1000 per prefix, so a repeated number rewrites
                    // the same row with a new indexed value. Each thread writes at most 1000
                    // distinct rows, and the table holds at most 10000.
                    Put p = new Put(Bytes.toBytes(prefix + "key" + RandomUtils.nextInt(1000)));
                    p.add(family, qualifiers[off], Bytes.toBytes(prefix + "value" + RandomUtils.nextInt(1000)));
                    t.put(tableName.getName(), new TransactionPut(p));
                    t.commit();
                }
            } catch (IOException e) {
                // An IOException ends this thread's remaining inserts after printing a message;
                // the counts then compare whatever rows did commit.
                System.out.println("Themis conflict");
            }
        }
    }

    @Override
    public boolean isSucc() {
        return this.isSucc;
    }

    @Override
    public String generateReport() {
        return report;
    }

    @Override
    public String generateErrorMsg() {
        // The report doubles as the error message and holds the scan timings and any count
        // mismatch.
        return report;
    }
}
