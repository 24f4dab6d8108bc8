/*
 * Builds a three-region table of 6000 single-cell rows once for the class, flushes it, and runs
 * the parallel scan tools against it. Each test captures a tool's output through
 * MiniCluster.outputOf. It counts the "split : " lines and sums the printed totals, so that the
 * splits can be shown to cover every row exactly once.
 */
package io.zennenex.PerfTuning.read.fromapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.zennenex.testing.MiniCluster;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.BeforeClass;
import org.junit.Test;

/** The parallel scan tools on a flushed three-region table of 6000 rows. */
public class ParallelScanTest {
  static final String TABLE = "parallelScan";
  static Configuration conf;

  @BeforeClass
  public static void fillAndFlush() throws Exception {
    conf = MiniCluster.start();
    // The split keys row2000 and row4000 cut the table into three regions.
    MiniCluster.createTable(TABLE, new HColumnDescriptor("f").setBlocksize(1024),
        Bytes.toBytes("row2000"), Bytes.toBytes("row4000"));
    HTable table = new HTable(conf, TABLE);
    List<Put> puts = new ArrayList<Put>();
    // With four-digit zero padding the rows run from row0000 to row5999, so each region receives
    // exactly 2000 rows.
    for (int i = 0; i < 6000; i++) {
      puts.add(new Put(Bytes.toBytes(String.format("row%04d", i))).add(Bytes.toBytes("f"),
          Bytes.toBytes("c"), Bytes.toBytes("value" + i)));
    }
    table.put(puts);
    table.close();
    HBaseAdmin admin = new HBaseAdmin(conf);
    admin.flush(TABLE);
    admin.close();
  }

  @Test
  public void countRowKeyCountsEveryRowOfSmallSplits() throws Exception {
    String out = MiniCluster.outputOf(() -> TestCountRowKey.main(new String[] { TABLE, "20000",
        "5000", "100", "0", "f:*" }));
    // More than three splits means that with these arguments the tool cut the regions into ranges
    // smaller than whole regions.
    assertTrue(out, out.split("split : ").length - 1 > 3);
    assertEquals(6000, MiniCluster.sum(out, "total result : "));
  }

  @Test
  public void parallelClientScannerCountsEveryRowOfWholeRegions() throws Exception {
    String out = MiniCluster.outputOf(() -> TestParallelClientScanner.main(new String[] { TABLE,
        "100000000", "20000", "100", "0", "f:c" }));
    // Exactly three splits, one for each region, and together they still return all 6000 rows.
    assertEquals(3, out.split("split : ").length - 1);
    assertEquals(6000, MiniCluster.sum(out, "total result : "));
  }
}
