package io.zennenex.PerfTuning.read.fromapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.zennenex.testing.MiniCluster;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.mapreduce.TableParallelSplit;
import org.apache.hadoop.hbase.mapreduce.TableSplitUtils;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.junit.BeforeClass;
import org.junit.Test;

/** The parallel scan tools on a flushed three-region table of 6000 rows. */
public class ParallelScanTest {
  static final String TABLE = "parallelScan";
  static Configuration conf;

  @BeforeClass
  public static void fillAndFlush() throws Exception {
    conf = MiniCluster.start();
    MiniCluster.createTable(TABLE, new HColumnDescriptor("f").setBlocksize(1024),
        Bytes.toBytes("row2000"), Bytes.toBytes("row4000"));
    HTable table = new HTable(conf, TABLE);
    List<Put> puts = new ArrayList<Put>();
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
    assertTrue(out, out.split("split : ").length - 1 > 3);
    assertEquals(6000, MiniCluster.sum(out, "total result : "));
  }

  @Test
  public void parallelClientScannerCountsEveryRowOfWholeRegions() throws Exception {
    String out = MiniCluster.outputOf(() -> TestParallelClientScanner.main(new String[] { TABLE,
        "100000000", "20000", "100", "0", "f:c" }));
    assertEquals(3, out.split("split : ").length - 1);
    assertEquals(6000, MiniCluster.sum(out, "total result : "));
  }

  @Test
  public void splitsCoverTheRangeWithinRegions() throws Exception {
    ExecutorService pool = Executors.newFixedThreadPool(4);
    HTable table = new HTable(conf, TABLE);
    List<TableParallelSplit> splits = TableSplitUtils.getSplits(table, Bytes.toBytes("f"), conf,
        Bytes.toBytes("row1000"), HConstants.EMPTY_END_ROW, 20000, 5000, pool);
    List<HRegionInfo> regions = new ArrayList<HRegionInfo>(table.getRegionLocations().keySet());
    table.close();
    pool.shutdown();
    assertArrayEquals(Bytes.toBytes("row1000"), splits.get(0).getStartRow());
    assertArrayEquals(HConstants.EMPTY_END_ROW, splits.get(splits.size() - 1).getEndRow());
    assertTrue(splits.size() > 3);
    byte[] next = splits.get(0).getStartRow();
    for (TableParallelSplit split : splits) {
      assertArrayEquals(next, split.getStartRow());
      boolean inOneRegion = false;
      for (HRegionInfo r : regions) {
        inOneRegion |= r.containsRow(split.getStartRow()) && (r.getEndKey().length == 0
            || (split.getEndRow().length > 0 && Bytes.compareTo(split.getEndRow(), r.getEndKey()) <= 0));
      }
      assertTrue(split.toString(), inOneRegion);
      byte[] sub = split.getStartRow();
      for (Pair<byte[], byte[]> p : split.getSubSplits()) {
        assertArrayEquals(sub, p.getFirst());
        sub = p.getSecond();
      }
      assertArrayEquals(split.getEndRow(), sub);
      next = split.getEndRow();
    }
  }
}
