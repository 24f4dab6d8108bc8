/*
 * Creates a namespaced table with a Themis-enabled family, attaches a Themis global secondary
 * index to it, then loads it from ten concurrent writer threads that each commit one row per
 * transaction. startup opens the admin, a connection and a TransactionManager that run and
 * teardown both use, so startup must come first. The writer threads share the enclosing instance's
 * manager, tableName, family and qualifier. teardown drops every table in the namespace before it
 * deletes the namespace itself.
 */
package io.zennenex.testing.themis.index;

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
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.secondaryindex.GlobalIndexAdmin;
import org.apache.hadoop.hbase.secondaryindex.indexbuilder.CombineIndex;
import org.apache.hadoop.hbase.secondaryindex.indexbuilder.SecondaryIndex;
import org.apache.hadoop.hbase.secondaryindex.indexbuilder.SecondaryIndexUtil;
import org.apache.hadoop.hbase.transaction.Transaction;
import org.apache.hadoop.hbase.transaction.TransactionManager;
import org.apache.hadoop.hbase.transaction.TransactionPut;
import org.apache.hadoop.hbase.util.Bytes;

public class CreateThemisTable implements Test {
    HBaseAdmin admin = null;
    Configuration conf = HBaseConfiguration.create();
    /**
     * The millisecond suffix gives each instance new namespace and table names, so repeated runs
     * do not reuse names.
     */
    final String namespace = "TestThemisSpace" + System.currentTimeMillis();
    final String tableQualifier = "TestThemisTable" + System.currentTimeMillis();
    final byte[] family = Bytes.toBytes("f");
    final byte[] qualifier = Bytes.toBytes("c");
    TableName tableName = null;
    String report = null;
    boolean isSucc = false;
    TransactionManager manager = null;
    HConnection connection = null;

    @Override
    public void startup() throws Exception {
        admin = new HBaseAdmin(conf);
        connection = HConnectionManager.createConnection(conf);
        // The writer threads allocate every Themis transaction from this manager, which works over
        // the connection opened just above.
        manager = new TransactionManager(conf, connection);
    }

    @Override
    public void teardown() throws Exception {
        // remove the namespace, once its table and index table are dropped
        admin.disableTables(namespace + ":.*");
        // Tables must be disabled before they can be deleted, and a namespace can be deleted only
        // once it is empty, so these three calls keep this order. The pattern namespace:.* matches
        // every table in the namespace.
        admin.deleteTables(namespace + ":.*");
        admin.deleteNamespace(namespace);
        admin.close();
        connection.close();
    }

    @Override
    public void run() throws Exception {
        // create themis table
        NamespaceDescriptor ndesc = NamespaceDescriptor.create(namespace).build();
        admin.createNamespace(ndesc);
        // The writer threads read tableName, so it must be set here before any of them starts.
        tableName = TableName.valueOf(Bytes.toBytes(namespace), Bytes.toBytes(tableQualifier));
        HTableDescriptor desc = new HTableDescriptor(tableName);
        HColumnDescriptor f = new HColumnDescriptor(family);
        desc.addFamily(f);
        f.setValue("THEMIS_ENABLE", "true");
        admin.createTable(desc);

        // create themis index
        GlobalIndexAdmin indexAdmin = new GlobalIndexAdmin(conf);
        // The index is given as a pattern string naming the index builder class and its options.
        // The family and qualifier come from the fields, so the index covers column f:c, and
        // SecondaryIndexUtil parses the string into the SecondaryIndex below.
        String UP_COMBINE_INDEX = CombineIndex.class.getName() + "|" + "INDEXED" + "="
                + Bytes.toString(family)
                + ":" + Bytes.toString(qualifier) + ":10" + "|rowKey:rowKey:7,DCOP=true,UPDATE=true";
        SecondaryIndex simpleIndex = SecondaryIndexUtil.createSecondaryIndexFromPattern(UP_COMBINE_INDEX);
        indexAdmin.addThemisGlobalIndex(tableName.getName(), simpleIndex, Bytes.toBytes("index"));
        indexAdmin.close();

        // insert data
        List<Thread> threads = new ArrayList<>(10);
        // Prefixes Thread0_ to Thread9_ keep the writers' row keys disjoint; for example, row
        // Thread3_key42 holds Thread3_value42.
        for (int i = 0; i < 10; ++i) {
            threads.add(new InsertThread("Thread" + i + "_"));
        }
        for (Thread t : threads) {
            t.start();
        }
        // Joining every writer keeps run from judging the result before all inserts have ended.
        for (Thread t : threads) {
            t.join();
        }
        // Success rests only on the table existing. A writer that hits an IOException prints it
        // and stops, and that leaves isSucc unchanged.
        isSucc = admin.tableExists(tableName);
        report = "create themis table succ.";
    }

    private class InsertThread extends Thread {
        private String prefix = null;

        public InsertThread(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public void run() {
            try {
                // Each of the 100000 rows goes in its own transaction, which is committed before
                // the next is allocated, so ten threads write up to one million rows.
                for (int i = 0; i < 100000; ++i) {
                    Transaction t = manager.AllocateTransaction();
                    Put p = new Put(Bytes.toBytes(prefix + "key" + i));
                    p.add(family, qualifier, Bytes.toBytes(prefix + "value" + i));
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
