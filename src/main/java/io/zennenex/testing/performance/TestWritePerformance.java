/*
 * Measures HBase write throughput with 10 threads, each doing 100000000 buffered puts into a
 * freshly created, pre-split table. startup creates a uniquely named namespace and a table whose
 * single family uses prefix-tree encoding and Snappy compression, split at 20 four-byte integer
 * prefixes. run starts the writers, waits for them and reports puts per second. teardown drops the
 * table and the namespace.
 */
package io.zennenex.testing.performance;

import io.zennenex.testing.framework.Test;

import java.io.IOException;
import java.util.ArrayList;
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
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.io.encoding.DataBlockEncoding;
import org.apache.hadoop.hbase.util.Bytes;

public class TestWritePerformance implements Test {
    Configuration conf = HBaseConfiguration.create();
    HConnection connection = null;
    HBaseAdmin admin = null;
    /**
     * Both names include the current time, so each instance gets its own namespace and table.
     */
    final String namespace = "TestNameSpace" + System.currentTimeMillis();
    final String tableQualifier = "TestWritePerformance" + System.currentTimeMillis();
    TableName tableName = TableName.valueOf(namespace, tableQualifier);
    final byte[] family = Bytes.toBytes("f");
    final byte[] qualifier = Bytes.toBytes("q");
    List<byte[]> prefixs = new ArrayList<byte[]>();
    /**
     * Puts per writer thread; the report counts ten times this.
     */
    long recordsNum = 100000000;
    String report = null;
    String errMsg = null;
    boolean isSucc = false;

    @Override
    public void startup() throws Exception {
        connection = HConnectionManager.createConnection(conf);
        admin = new HBaseAdmin(connection);
        NamespaceDescriptor ndesc = NamespaceDescriptor.create(namespace).build();
        admin.createNamespace(ndesc);

        HTableDescriptor desc = new HTableDescriptor(tableName);
        HColumnDescriptor f = new HColumnDescriptor(family);
        f.setDataBlockEncoding(DataBlockEncoding.PREFIX_TREE);
        f.setCompressionType(Compression.Algorithm.SNAPPY);
        desc.addFamily(f);
        // Keys are Bytes.toBytes of 0 to 19, each four big-endian bytes, which sort in numeric
        // order.
        for (int i = 0; i < 20; i++) {
            prefixs.add(Bytes.toBytes(i));
        }

        byte[][] splits = new byte[20][];
        for (int i = 0; i < 20; i++) {
            splits[i] = prefixs.get(i);
        }
        // Twenty split keys give 21 regions. Each row key starts with one of these same prefixes,
        // so prefix i lands in the region that begins at split i.
        admin.createTable(desc, splits);
    }

    @Override
    public void teardown() throws Exception {
        // The table must be disabled before it can be deleted, and it must be deleted before its
        // namespace can be.
        if (admin != null) {
            admin.disableTable(tableName);
            admin.deleteTable(tableName);
            admin.deleteNamespace(namespace);
            admin.close();
            connection.close();
        }
    }

    private class WriteThread extends Thread {
        byte[] id = null;

        public WriteThread(int id) {
            this.id = Bytes.toBytes(id);
        }

        @Override
        public void run() {
            try {
                HTable table = new HTable(conf, tableName);
                // Puts are buffered on the client instead of being sent one by one; the second
                // argument clears the buffer if a flush fails.
                table.setAutoFlush(false, true);

                for (long i = 0; i < recordsNum; i++) {
                    // The key depends only on i % 20 and the thread id, so each thread writes the
                    // same 20 rows over and over, spread across the 20 prefixed regions.
                    Put p = new Put(Bytes.add(prefixs.get(((int) i) % 20), Bytes.add(id, Bytes.toBytes("row"))));
                    p.add(family, qualifier, Bytes.toBytes("1234567891011121314151617181920"));
                    table.put(p);
                }
                // Sends whatever is still buffered; close comes after so that no puts are left
                // unsent.
                table.flushCommits();
                table.close();
            } catch (IOException e) {
                e.printStackTrace();
                // Any thread that fails overwrites errMsg, so only the last failure is kept, and
                // run marks the test failed.
                errMsg = "Write thread failed : " + e;
            }
        }
    }

    @Override
    public void run() throws Exception {
        long bt = System.currentTimeMillis();
        List<WriteThread> threads = new ArrayList<WriteThread>(10);
        for (int i = 0; i < 10; i++) {
            threads.add(new WriteThread(i));
        }
        for (WriteThread t : threads) {
            t.start();
        }
        for (WriteThread t : threads) {
            t.join();
        }
        long et = System.currentTimeMillis();
        isSucc = errMsg == null;
        // The rate divides by whole seconds after integer truncation: 1000000000 puts in 500000 ms
        // gives 500 s, reported as 2000000/s.
        report = "Table name : " + tableName.toString() +
                ", Total record " + (recordsNum * 10) + ", time : " + (et - bt) +
                " ms, write performance " + ((recordsNum * 10) / ((et - bt) / 1000)) + "/s.";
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
        return errMsg;
    }
}
