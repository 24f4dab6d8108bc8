/*
 * Checks how a comma-separated record line becomes a Put, then runs WuxiPutter.main over whole
 * directories. The test resources hold six lines in all, and a temporary file holds a malformed
 * line between two good ones. The import tests scan the table afterwards to count the rows and the
 * cells in each row.
 */
package io.zennenex.testing.fulltext.wuxidata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.zennenex.testing.MiniCluster;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class WuxiPutterTest {
  static final byte[] F = Bytes.toBytes("f");

  @Test
  public void lineBecomesARow() throws Exception {
    // Field positions from 0: field 1 is 370400100005, field 4 is the timestamp, field 6 is LA13X6
    // and field 9 is 80. The empty fields between K31 and 2 are kept as empty strings.
    String line = "3,370400100005,2,1,2015-01-02 09:30:00,02,LA13X6,2,1,80,B,BrandB,K31,,,,2,"
        + "2015-01-02 09:30:01,2015-01-02 09:30:02,n3";
    Put put = new RecordEntity(line).convertToPut();
    // The row key joins fields 1, 4, 2, 6, 5 and 3 with "|" in that order.
    assertEquals("370400100005|2015-01-02 09:30:00|2|LA13X6|02|1", Bytes.toString(put.getRow()));
    assertEquals(25, put.size());
    assertArrayEquals(Bytes.toBytes("LA13X6"), put.get(F, Bytes.toBytes("g")).get(0).getValue());
    // The 80 from field 9 is stored as a 4-byte int, not as the text "80".
    assertArrayEquals(Bytes.toBytes(80), put.get(F, Bytes.toBytes("j#b")).get(0).getValue());
    // This value is the int code of the character '2', which is 50, not the number 2.
    assertArrayEquals(Bytes.toBytes((int) '2'), put.get(F, Bytes.toBytes("u#b")).get(0).getValue());
    long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2015-01-02 09:30:00").getTime();
    // Storing Long.MAX_VALUE minus the time makes later records have smaller values, so an
    // ascending sort on y#b lists the newest records first.
    assertArrayEquals(Bytes.toBytes(Long.MAX_VALUE - time),
        put.get(F, Bytes.toBytes("y#b")).get(0).getValue());
  }

  @Test
  public void everyLineOfEveryFileIsPut() throws Exception {
    Configuration conf = MiniCluster.start();
    MiniCluster.createTable("wuxiPut", new HColumnDescriptor(F));
    String dir = getClass().getResource("/wuxi").getPath();
    // The counter is static, so it is reset here to keep counts from earlier imports in this JVM
    // out of the expected progress messages.
    WuxiPutter.counter.set(0);
    String out = MiniCluster.outputOf(() -> WuxiPutter.main(new String[] { "wuxiPut", dir }));
    // The progress messages show the running total reaching 3 and then 6 over the files in the
    // resource directory.
    assertTrue(out, out.contains("=====Committed 3 records."));
    assertTrue(out, out.contains("=====Committed 6 records."));
    HTable table = new HTable(conf, "wuxiPut");
    ResultScanner scanner = table.getScanner(new Scan());
    int rows = 0;
    for (Result r : scanner) {
      // Every stored row must carry all 25 cells that convertToPut produced.
      assertEquals(25, r.size());
      rows++;
    }
    table.close();
    assertEquals(6, rows);
  }

  @Test
  public void aMalformedLineIsSkipped() throws Exception {
    Configuration conf = MiniCluster.start();
    MiniCluster.createTable("wuxiBadLine", new HColumnDescriptor(F));
    File dir = Files.createTempDirectory("wuxi").toFile();
    String line = "3,370400100005,2,1,2015-01-02 09:30:00,02,%s,2,1,80,B,BrandB,K31,,,,2,"
        + "2015-01-02 09:30:01,2015-01-02 09:30:02,n3";
    // The middle line has only four fields, and the import must skip it and still write the lines
    // on either side.
    Files.write(new File(dir, "c.csv").toPath(), Arrays.asList(String.format(line, "LA1"),
        "4,370400100005,2,1", String.format(line, "LA2")));
    String out = MiniCluster.outputOf(() -> WuxiPutter.main(new String[] { "wuxiBadLine",
        dir.getPath() }));
    assertTrue(out, out.contains("=====Committed 2 records."));
    HTable table = new HTable(conf, "wuxiBadLine");
    int rows = 0;
    for (Result r : table.getScanner(new Scan())) {
      rows++;
    }
    table.close();
    assertEquals(2, rows);
  }
}
