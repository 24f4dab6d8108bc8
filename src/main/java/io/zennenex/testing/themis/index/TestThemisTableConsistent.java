/*
 * Checks that Themis transactions keep a balance total unchanged while money moves between rows.
 * run creates a Themis-enabled table, and ten threads write 10000 accounts of 1000 each under int
 * row keys 0 to 9999. A daemon transfer thread then keeps moving 5 from one account to the next,
 * while consistentCheck scans the whole table in new transactions and compares the sum with
 * 10000000. The scans overlap the transfers, so any sum other than the starting total marks the
 * test failed. startup must run before run and teardown, because both use its admin, connection
 * and manager.
 */
package io.zennenex.testing.themis.index;

import io.zennenex.testing.framework.Test;

import java.io.IOException;
import java.util.ArrayList;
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
import org.apache.hadoop.hbase.secondaryindex.indexbuilder.SecondaryIndexUtil;
import org.apache.hadoop.hbase.transaction.Transaction;
import org.apache.hadoop.hbase.transaction.TransactionGet;
import org.apache.hadoop.hbase.transaction.TransactionManager;
import org.apache.hadoop.hbase.transaction.TransactionPut;
import org.apache.hadoop.hbase.transaction.TransactionScan;
import org.apache.hadoop.hbase.transaction.TransactionScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

public class TestThemisTableConsistent implements Test {
    private static final int MONEY_IN_EACH_ACCOUNT = 1000;

    private static final int INSERT_THREAD = 10;// 插入数据的线程数
    private static final int INSERT_COUNT_PER_THREAD = 1000;// 每个线程插入数据的条数

    HBaseAdmin admin = null;
    Configuration conf = HBaseConfiguration.create();
    final String namespace = "TestThemisSpace" + System.currentTimeMillis();
    final String tableQualifier = "TestThemisTable" + System.currentTimeMillis();
    final byte[] family = Bytes.toBytes("f");
    final byte[] qualifier = Bytes.toBytes("c");
    TableName tableName = null;
    TableName indexTableName = null;
    final byte[] indexName = Bytes.toBytes("index");

    String report = null;
    /**
     * Starts true. A sum mismatch or a failed scan in consistentCheck clears it.
     */
    boolean isSucc = true;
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
        indexTableName = TableName.valueOf(Bytes.toBytes(namespace),
                SecondaryIndexUtil.getIndexTableName(Bytes.toBytes(tableQualifier), indexName));
        HTableDescriptor desc = new HTableDescriptor(tableName);
        HColumnDescriptor f = new HColumnDescriptor(family);
        desc.addFamily(f);
        f.setValue("THEMIS_ENABLE", "true");
        admin.createTable(desc);

        // insert data
        List<Thread> threads = new ArrayList<>(INSERT_THREAD);
        for (int i = 0; i < INSERT_THREAD; ++i) {
            threads.add(new InsertThread(i));
        }
        for (Thread t : threads) {
            t.start();
        }
        for (Thread t : threads) {
            t.join();
        }

        // 10000 accounts of 1000 each give an expected total of 10000000, which fits in an int.
        int totalCount = MONEY_IN_EACH_ACCOUNT * INSERT_COUNT_PER_THREAD * INSERT_THREAD;
        // move money
        List<Thread> threads1 = new ArrayList<>(INSERT_THREAD);
        // Only one transfer thread is created. Its maxValue of 10000 equals the number of rows
        // written, so every key it picks exists.
        for (int i = 0; i < 1; ++i) {
            threads1.add(new TransferThread(INSERT_COUNT_PER_THREAD * INSERT_THREAD));
        }
        for (Thread t : threads1) {
            // As a daemon it does not keep the JVM alive, and it is never joined; it runs until an
            // exception ends its loop.
            t.setDaemon(true);
            t.start();
        }

        // The check starts right away, so its scans run while the transfer thread is still
        // committing.
        consistentCheck(totalCount);
    }

    /**
     * x is uniform in [0, maxValue) and y is the next key, wrapping to 0; with maxValue 10000, x =
     * 9999 gives y = 0. maxValue must be positive, and the two keys differ only when it is above
     * 1.
     */
    private Pair<Integer, Integer> getTwoRandomInt(int maxValue) {
        int x = RandomUtils.nextInt(maxValue);
        int y = (x + 1) % maxValue;
        return new Pair<>(x, y);
    }

    /**
     * Runs up to 10 scans and stops at the first mismatch. An IOException in a round is printed
     * and fails the test.
     */
    public void consistentCheck(int expectValue) {
        int count = 0;
        while (count < 10) {
            ++count;
            try {
                int totalCount = 0;
                Transaction t = manager.AllocateTransaction();
                TransactionScan scan = new TransactionScan();
                scan.addColumn(family, qualifier);
                // Each round allocates a new transaction, so successive scans read the table at
                // different points while transfers go on.
                TransactionScanner scanner = t.getScanner(tableName.getName(), scan);
                Result result = null;
                while ((result = scanner.next()) != null) {
                    // Values are 4-byte ints as written by InsertThread and TransferThread. A sum
                    // near 10000000 stays well inside int range.
                    int value = Bytes.toInt(result.getValue(family, qualifier));
                    totalCount = totalCount + value;
                }

                if (expectValue == totalCount) {
                    System.out.println("OK! " + count);
                    continue;
                } else {
                    System.out.println("Error: value is not equal! Except value is " + expectValue + ". Total value is " + totalCount);
                    this.isSucc = false;
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Unlike a mismatch, this does not break, so the next round still runs and can
                // print OK while isSucc stays false.
                this.isSucc = false;
            }

        }
    }


    private class TransferThread extends Thread {
        /**
         * Each transfer adds 5 to the first account and takes 5 from the second, so a commit that
         * writes both puts leaves the total unchanged.
         */
        private static final int delta = 5;
        private int maxValue = 0;

        public TransferThread(int maxValue) {
            this.maxValue = maxValue;
        }

        @Override
        public void run() {
            int count = 0;
            while (true) {
                ++count;
                // A progress line is printed every 100 transfers, for example Transfer 100,
                // Transfer 200.
                if (count % 100 == 0) {
                    System.out.println("Transfer " + count);
                }
                try {
                    Pair<Integer, Integer> pair = getTwoRandomInt(maxValue);
                    Transaction t = manager.AllocateTransaction();
                    TransactionGet get1 = new TransactionGet(Bytes.toBytes(pair.getFirst())).addColumn(family, qualifier);
                    TransactionGet get2 = new TransactionGet(Bytes.toBytes(pair.getSecond())).addColumn(family, qualifier);
                    // Both reads and both puts go through the one transaction t, so the single
                    // commit below carries the pair of updates.
                    int value1 = Bytes.toInt(t.get(tableName.getName(), get1).getValue(family, qualifier));
                    int value2 = Bytes.toInt(t.get(tableName.getName(), get2).getValue(family, qualifier));
                    value1 = value1 + delta;
                    value2 = value2 - delta;
                    TransactionPut put1 = new TransactionPut(Bytes.toBytes(pair.getFirst())).add(family, qualifier, Bytes.toBytes(value1));
                    TransactionPut put2 = new TransactionPut(Bytes.toBytes(pair.getSecond())).add(family, qualifier, Bytes.toBytes(value2));
                    t.put(tableName.getName(), put1);
                    t.put(tableName.getName(), put2);
                    t.commit();
                } catch (Exception e) {
                    // Any exception, whether from a read, a decode or the commit, ends the loop
                    // and so the thread, and no further transfers happen after it.
                    break;
                }
            }
        }
    }

    private class InsertThread extends Thread {
        private int threadNumber;

        public InsertThread(int threadNumber) {
            this.threadNumber = threadNumber;
        }

        @Override
        public void run() {
            try {
                for (int i = 0; i < INSERT_COUNT_PER_THREAD; ++i) {
                    Transaction t = manager.AllocateTransaction();
                    // Row keys are threadNumber*1000+i as 4-byte ints. Thread 3 writes keys 3000
                    // to 3999, and the ten threads together cover 0 to 9999 with no overlap.
                    Put p = new Put(Bytes.toBytes(threadNumber * INSERT_COUNT_PER_THREAD + i));
                    p.add(family, qualifier, Bytes.toBytes(MONEY_IN_EACH_ACCOUNT));
                    t.put(tableName.getName(), new TransactionPut(p));
                    t.commit();
                }
            } catch (IOException e) {
                // An IOException stops this thread's remaining inserts, and run gets no signal of
                // it.
                e.printStackTrace();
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
        return report;
    }

}
