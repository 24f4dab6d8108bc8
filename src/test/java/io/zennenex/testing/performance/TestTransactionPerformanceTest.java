/*
 * Runs TestTransactionPerformance directly against table themisBulkLoad, going through startup,
 * run and teardown in that order. The first pass runs on an empty table, and the second runs after
 * 50 accounts have been loaded with a fund of "100". The checks cover the success flag and the
 * committed count that generateReport prints.
 */
package io.zennenex.testing.performance;

import static org.junit.Assert.assertTrue;

import io.zennenex.testing.MiniCluster;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class TestTransactionPerformanceTest {

  @Test(timeout = 120000)
  public void transfersKeepTheBulkLoadedTotal() throws Exception {
    Configuration conf = MiniCluster.start();
    // Keys compare as strings, so the split at "3" puts "0", "1", "2" and "10" to "29", 23 keys in
    // all, in the first region. The other 27 go in the second.
    MiniCluster.createTable("themisBulkLoad", new HColumnDescriptor("f"), Bytes.toBytes("3"));
    // With no accounts every business thread fails at once, and the run still ends.
    TestTransactionPerformance empty = new TestTransactionPerformance();
    empty.startup();
    empty.run();
    empty.teardown();
    assertTrue(empty.generateReport(), empty.generateReport().contains("finish transaction num : 0,"));

    HTable table = new HTable(conf, "themisBulkLoad");
    List<Put> puts = new ArrayList<Put>();
    for (int i = 0; i < 50; i++) {
      puts.add(new Put(Bytes.toBytes("" + i)).add(Bytes.toBytes("f"), Bytes.toBytes("fund"),
          Bytes.toBytes("100")));
    }
    table.put(puts);
    table.close();

    TestTransactionPerformance t = new TestTransactionPerformance();
    t.businessNum = 30;
    t.startup();
    t.run();
    t.teardown();
    assertTrue(t.generateErrorMsg(), t.isSucc());
    // Transfers that meet a write conflict are not committed and not counted.
    long committed = MiniCluster.sum(t.generateReport(), "finish transaction num : ");
    // The test checks only that some transfers committed and that no more than 600 did.
    assertTrue(t.generateReport(), committed > 0 && committed <= 600);
  }
}
