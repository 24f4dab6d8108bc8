/*
 * Checks the HBase read tools against a table that fillAndFlush builds once for the whole class on
 * the shared MiniCluster. fillAndFlush writes 10000 rows across two regions, flushes them to store
 * files, and records the region encoded names, the region directories and one store file path in
 * static fields. Each test passes those fields as command-line arguments to a tool's main. It
 * captures what the tool prints with MiniCluster.outputOf and totals the printed counts with
 * MiniCluster.sum. Every test except regionWithoutIndexKeysIsOneRange needs fillAndFlush to have
 * run first; that one builds its own three-row table.
 */
package io.zennenex.PerfTuning.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.zennenex.PerfTuning.read.fromapi.ReadAndCheckData;
import io.zennenex.PerfTuning.read.fromapi.SplitAndScanTable;
import io.zennenex.PerfTuning.read.fromfile.ReadFromHFile;
import io.zennenex.PerfTuning.read.fromfile.ScanFromRegion;
import io.zennenex.PerfTuning.read.fromfile.SplitAndScanRegionOneByOne;
import io.zennenex.testing.MiniCluster;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.FSUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The read tools on a flushed two-region table whose Snappy store files have a multi-level
 * index: rows row00000..row09999, split at row05000, each with f:c and f:d.
 */
public class ReadToolsTest {
  static final String TABLE = "readTools";
  /**
   * Both arrays have two slots because the single split key yields two regions. The slot order
   * follows the iteration of getRegionLocations, and the tests treat slot 0 as the region holding
   * row00000..row04999.
   */
  static String[] regions = new String[2];
  static String[] regionDirs = new String[2];
  /**
   * Path of the first entry that listStatus returns in region 0's f directory.
   */
  static String hfile;

  @BeforeClass
  public static void fillAndFlush() throws Exception {
    Configuration conf = MiniCluster.start();
    // A 1024-byte block size and a 1024-byte maximum index block size spread the rows over many
    // data blocks. That gives the store files an index of more than one level.
    HColumnDescriptor f = new HColumnDescriptor("f").setBlocksize(1024)
        .setCompressionType(Compression.Algorithm.SNAPPY);
    f.setConfiguration("hfile.index.block.max.size", "1024");
    // The one split key gives the regions [start, row05000) and [row05000, end), with 5000 rows
    // each.
    MiniCluster.createTable(TABLE, f, Bytes.toBytes("row05000"));
    HTable table = new HTable(conf, TABLE);
    List<Put> puts = new ArrayList<Put>();
    for (int i = 0; i < 10000; i++) {
      // Zero padding makes byte order equal numeric order: row00009 sorts before row00010. Without
      // it, row10 would sort before row9, and the split at row05000 would not divide the rows 5000
      // and 5000.
      Put p = new Put(Bytes.toBytes(String.format("row%05d", i)));
      p.add(Bytes.toBytes("f"), Bytes.toBytes("c"), Bytes.toBytes("value" + i));
      // Each row gets two cells, a string in f:c and a 4-byte int in f:d, so region 0 holds 10000
      // cells.
      p.add(Bytes.toBytes("f"), Bytes.toBytes("d"), Bytes.toBytes(i));
      puts.add(p);
    }
    table.put(puts);
    HBaseAdmin admin = new HBaseAdmin(conf);
    // The file-reading tools see only what is on disk, so the memstore must be flushed before any
    // test runs.
    admin.flush(TABLE);
    Path tableDir = FSUtils.getTableDir(new Path(conf.get(HConstants.HBASE_DIR)),
        TableName.valueOf(TABLE));
    int i = 0;
    for (HRegionInfo region : table.getRegionLocations().keySet()) {
      regions[i] = region.getEncodedName();
      regionDirs[i++] = new Path(tableDir, region.getEncodedName()).toString();
    }
    table.close();
    admin.close();
    FileSystem fs = FileSystem.get(conf);
    hfile = fs.listStatus(new Path(regionDirs[0], "f"))[0].getPath().toString();
  }

  @Test
  public void readAndCheckDataPrintsTheBytes() throws Exception {
    // DATABLK* is the magic that begins an HFile data block, so its presence shows that the tool
    // printed raw block bytes.
    String out = MiniCluster.outputOf(() -> ReadAndCheckData.main(new String[] { hfile, "0", "8" }));
    assertTrue(out, out.contains("DATABLK*"));
  }

  @Test
  public void readFromHFileCountsEveryCell() throws Exception {
    String out = MiniCluster.outputOf(() -> ReadFromHFile.main(new String[] { hfile, "true", "false" }));
    // Region 0 has 5000 rows with 2 cells each, so the printed counts add up to 10000 cells.
    assertEquals(10000, MiniCluster.sum(out, ", count : "));
    // row00000 appears twice in a row because its f:c and f:d cells are printed one after the
    // other. row04999 is the last row before the split.
    assertTrue(out, out.contains("rowKey : row00000\nrowKey : row00000\nrowKey : row00001\n"));
    assertTrue(out, out.contains("rowKey : row04999\n"));
  }

  @Test
  public void scanFromRegionReadsTheRegion() throws Exception {
    String out = MiniCluster.outputOf(() -> ScanFromRegion.main(new String[] { regionDirs[1],
        "100", "0", "f:*", "false" }));
    // The f:* scan still totals 5000, the number of rows in region 1, not its 10000 cells.
    assertEquals(5000, MiniCluster.sum(out, "Count and Ser : "));
  }

  @Test
  public void fromFileSplitsCoverTheRegion() throws Exception {
    String out = MiniCluster.outputOf(() -> io.zennenex.PerfTuning.read.fromfile.SplitAndScanRegion
        .main(new String[] { regionDirs[0], "4", "100", "0", "f:c", "true", "false" }));
    // Counting the pieces of split finds how often the label occurs. The label is always followed
    // by digits, so it never ends the string, and split's dropping of trailing empty strings
    // cannot lose an occurrence.
    assertEquals(4, out.split("Count and Ser : ").length - 1);
    // Four splits that add up to the region's 5000 rows can neither overlap nor leave gaps.
    assertEquals(5000, MiniCluster.sum(out, "Count and Ser : "));
    out = MiniCluster.outputOf(() -> SplitAndScanRegionOneByOne.main(new String[] {
        regionDirs[0], "3", "100", "0", "f:*", "false" }));
    assertEquals(3, out.split("Count and Ser : ").length - 1);
    assertEquals(5000, MiniCluster.sum(out, "Count and Ser : "));
  }

  @Test
  public void fromApiRegionSplitsCoverTheRegion() throws Exception {
    String out = MiniCluster.outputOf(() -> io.zennenex.PerfTuning.read.fromapi.SplitAndScanRegion
        .main(new String[] { TABLE, regions[1], "4", "100", "0", "f:c" }));
    assertEquals(4, out.split("Result num : ").length - 1);
    assertEquals(5000, MiniCluster.sum(out, "Result num : "));
    // outputOf passes exceptions on, so the tool must report an unknown encoded region name by
    // printing the message rather than throwing.
    out = MiniCluster.outputOf(() -> io.zennenex.PerfTuning.read.fromapi.SplitAndScanRegion
        .main(new String[] { TABLE, "nosuchregion", "1", "100", "0", "f:c" }));
    assertTrue(out, out.contains("can't find region nosuchregion in table readTools"));
  }

  @Test
  public void regionWithoutIndexKeysIsOneRange() throws Exception {
    Configuration conf = MiniCluster.start();
    // The family uses default settings, and only three rows are written, row0 to row2.
    MiniCluster.createTable("readToolsSmall", new HColumnDescriptor("f"));
    HTable table = new HTable(conf, "readToolsSmall");
    for (int i = 0; i < 3; i++) {
      table.put(new Put(Bytes.toBytes("row" + i)).add(Bytes.toBytes("f"), Bytes.toBytes("c"),
          Bytes.toBytes(i)));
    }
    HBaseAdmin admin = new HBaseAdmin(conf);
    admin.flush("readToolsSmall");
    admin.close();
    HRegionInfo region = table.getRegionLocations().firstKey();
    table.close();
    String dir = new Path(FSUtils.getTableDir(new Path(conf.get(HConstants.HBASE_DIR)),
        TableName.valueOf("readToolsSmall")), region.getEncodedName()).toString();
    String out = MiniCluster.outputOf(() -> io.zennenex.PerfTuning.read.fromfile.SplitAndScanRegion
        .main(new String[] { dir, "2", "100", "0", "f:c", "true", "false" }));
    assertEquals(3, MiniCluster.sum(out, "Count and Ser : "));
    out = MiniCluster.outputOf(() -> SplitAndScanRegionOneByOne.main(new String[] { dir, "2",
        "100", "0", "f:*", "false" }));
    assertEquals(3, MiniCluster.sum(out, "Count and Ser : "));
    out = MiniCluster.outputOf(() -> io.zennenex.PerfTuning.read.fromapi.SplitAndScanRegion
        .main(new String[] { "readToolsSmall", region.getEncodedName(), "2", "100", "0", "f:c" }));
    assertEquals(3, MiniCluster.sum(out, "Result num : "));
  }

  @Test
  public void splitAndScanTableCountsEveryRow() throws Exception {
    String out = MiniCluster.outputOf(() -> SplitAndScanTable.main(new String[] { TABLE, "50000",
        "100", "0", "f:*" }));
    // Across both regions the tool must report more than two splits in total, and the splits must
    // together return all 10000 rows.
    assertTrue(out, MiniCluster.sum(out, "split num : ") > 2);
    assertEquals(10000, MiniCluster.sum(out, "total result : "));
  }
}
