/*
 * Runs TestWritePerformance directly and checks its report. It then flushes the table and scans
 * the rows back from Snappy-compressed store files to count regions and rows.
 */
package io.zennenex.testing.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.zennenex.testing.MiniCluster;

import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.junit.Test;

public class TestWritePerformanceTest {

  @Test
  public void writesIntoSnappyRegionsAndReportsARate() throws Exception {
    MiniCluster.start();
    TestWritePerformance t = new TestWritePerformance();
    t.recordsNum = 100000;
    t.startup();
    t.run();
    assertTrue(t.isSucc());
    assertTrue(t.generateReport(), t.generateReport().contains("Total record 1000000"));
    // String.matches must cover the whole report, and .* does not cross line breaks, so the report
    // must be a single line ending in "/s.".
    assertTrue(t.generateReport(), t.generateReport().matches(".*write performance \\d+/s\\."));
    // Flushed, the rows are read back from Snappy-compressed store files.
    t.admin.flush(t.tableName.getName());
    HTable table = new HTable(t.conf, t.tableName);
    // 21 start keys means the table has 21 regions.
    assertEquals(21, table.getStartKeys().length);
    ResultScanner scanner = table.getScanner(new Scan());
    int rows = 0;
    for (Result r : scanner) {
      rows++;
    }
    table.close();
    // The scan counts distinct rows, 20 × 10 = 200, not the records the report totals.
    assertEquals(20 * 10, rows);
    t.teardown();
  }
}
