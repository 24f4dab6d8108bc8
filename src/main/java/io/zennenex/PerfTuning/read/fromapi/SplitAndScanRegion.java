/*
 * Times a parallel scan of one region of a table. main finds the region by its encoded name, opens
 * it from the filesystem through Utils.createRegion, and split cuts its key range into up to
 * splitNum contiguous ranges at sorted root index keys of the family's store files. The region is
 * closed before scanning. One ScanThread per range then scans through the client API, and main
 * waits for all of them and prints the total wall time.
 */
package io.zennenex.PerfTuning.read.fromapi;

import io.zennenex.PerfTuning.read.Utils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.io.hfile.HFileBlockIndex;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.HStore;
import org.apache.hadoop.hbase.regionserver.StoreFile;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.FSUtils;
import org.apache.hadoop.hbase.util.Pair;

public class SplitAndScanRegion {

  /**
   * Returns contiguous (start, stop) pairs that run from the region's start key to its end key,
   * each pair starting where the previous one stops. Only store files whose index level is not 1
   * contribute keys, and keys from all files are pooled and sorted with duplicates kept.
   */
  public static List<Pair<byte[], byte[]>> split(HRegion region, byte[] family, int splitNum)
      throws NoSuchFieldException, SecurityException, IllegalArgumentException,
      IllegalAccessException {
    List<Pair<byte[], byte[]>> splits = new ArrayList<Pair<byte[], byte[]>>();
    // A splitNum of 1, 0 or less returns the whole region as one pair without reading any store
    // file.
    if (splitNum <= 1) {
      splits.add(new Pair<byte[], byte[]>(region.getRegionInfo().getStartKey(), region
          .getRegionInfo().getEndKey()));
      return splits;
    }
    HStore store = (HStore) region.getStore(family);
    Collection<StoreFile> storefiles = store.getStorefiles();
    List<byte[]> keys = new ArrayList<byte[]>();
    for (StoreFile file : storefiles) {
      StoreFile.Reader reader = file.getReader();
      HFile.Reader hreader = reader.getHFileReader();
      hreader.getTrailer();
      HFileBlockIndex.BlockIndexReader indexReader = hreader.getDataBlockIndexReader();
      // the index depth is not exposed, so read it via reflection
      Field searchTreeLevel = indexReader.getClass().getDeclaredField("searchTreeLevel");
      searchTreeLevel.setAccessible(true);
      int level = (Integer) searchTreeLevel.get(indexReader);
      System.err.println("hfile : " + file.getPath() + ", level : " + level);
      if (level != 1) {
        int rootCount = indexReader.getRootBlockCount();
        for (int i = 0; i < rootCount; i++) {
          // A root block key is a full cell key; rebuilding it as a KeyValue keeps only its row
          // part as a candidate boundary.
          byte[] key = indexReader.getRootBlockKey(i);
          keys.add(KeyValue.createKeyValueFromKey(key).getRow());
        }
      }
    }
    byte[][] bytes = keys.toArray(new byte[0][]);
    Arrays.sort(bytes, Bytes.BYTES_COMPARATOR);
    // With 20 keys and splitNum 4, lag is 5 and the boundaries are bytes[5], bytes[10] and
    // bytes[15], giving 4 pairs. With fewer keys than splitNum, lag is 0 and the region stays one
    // pair.
    int lag = bytes.length / splitNum;
    System.err.println("len : " + bytes.length + ", lag : " + lag);
    byte[][] split = new byte[lag == 0 ? 0 : splitNum - 1][];
    for (int i = 0; i < split.length; i++) {
      // The index stays in bounds: with lag = floor(len / splitNum) and lag >= 1, the largest
      // index (splitNum - 1) * lag is at most len - lag.
      split[i] = bytes[((i + 1) * lag)];
    }
    // The first pair starts at the region start key, each middle pair joins neighbouring
    // boundaries, and the last boundary also adds a pair up to the region end key, so k boundaries
    // give k + 1 pairs.
    for (int i = 0; i < split.length; i++) {
      if (i == 0) {
        splits.add(new Pair<byte[], byte[]>(region.getRegionInfo().getStartKey(), split[i]));
      } else {
        splits.add(new Pair<byte[], byte[]>(split[(i - 1)], split[i]));
      }
      if (i == split.length - 1) {
        splits.add(new Pair<byte[], byte[]>(split[i], region.getRegionInfo().getEndKey()));
      }
    }
    // No boundaries were chosen when lag was 0, so the whole region becomes a single pair.
    if (split.length == 0) {
      splits.add(new Pair<byte[], byte[]>(region.getRegionInfo().getStartKey(), region
          .getRegionInfo().getEndKey()));
    }
    return splits;
  }

  /**
   * Scans one row range through the client API and counts the Results returned; the count is only
   * printed, not shared with other threads.
   */
  private static class ScanThread extends Thread {
    String tableName = null;
    Configuration conf = null;
    byte[] startRow = null;
    byte[] stopRow = null;
    int batch;
    int lookAhead;
    byte[] family = null;
    byte[] qualifier = null;
    private long count = 0;

    public ScanThread(String tableName, Configuration conf, byte[] startRow, byte[] stopRow,
        int batch, int lookAhead, byte[] family, byte[] qualifier) {
      this.tableName = tableName;
      this.conf = conf;
      this.startRow = startRow;
      this.stopRow = stopRow;
      this.batch = batch;
      this.lookAhead = lookAhead;
      this.family = family;
      this.qualifier = qualifier;
    }

    @Override
    public void run() {
      Scan s = new Scan();
      // setBatch caps the cells per Result, so a wide row can come back as several Results and
      // count counts Results rather than rows.
      s.setBatch(batch);
      s.setStartRow(startRow);
      s.setStopRow(stopRow);
      if (qualifier != null) {
        s.addColumn(family, qualifier);
      } else {
        s.addFamily(family);
      }
      // The look-ahead value travels as a 4-byte int scan attribute; the client does nothing else
      // with it.
      s.setAttribute("_look_ahead_", Bytes.toBytes(lookAhead));
      // Blocks read by this scan are not added to the region server's block cache.
      s.setCacheBlocks(false);
      try {
        HTable table = new HTable(conf, tableName);
        ResultScanner scanner = table.getScanner(s);
        // Timing starts after getScanner returns, so it covers iterating the results, not opening
        // the scanner.
        long pt = System.currentTimeMillis();
        Result result = null;
        while ((result = scanner.next()) != null) {
          count++;
        }
        long et = System.currentTimeMillis();
        System.err.println("Result num : " + count + ", Time : " + (et - pt));
        scanner.close();
        table.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Takes six arguments: table, encoded region name, splitNum, batch, lookAhead and a cf:co column
   * spec.
   */
  public static void main(String[] args) throws Exception {
    if (args.length != 6) {
      System.err.println("Usage : table region splitNum batch lookAhead cf:co");
      return;
    }
    Configuration conf = HBaseConfiguration.create();
    String tableName = args[0];
    String regionName = args[1];
    int splitNum = Integer.parseInt(args[2]);
    int batch = Integer.parseInt(args[3]);
    int lookAhead = Integer.parseInt(args[4]);
    byte[] family = null;
    byte[] qualifier = null;
    // The spec must contain a colon, or p[1] throws; "cf:*" scans the whole family and "cf:col"
    // scans one column.
    String[] p = args[5].split(":");
    if (!p[1].equals("*")) {
      qualifier = Bytes.toBytes(p[1]);
    }
    family = Bytes.toBytes(p[0]);

    HTable table = new HTable(conf, tableName);

    Path rootDir = new Path(conf.get(HConstants.HBASE_DIR));
    Path tableDir = FSUtils.getTableDir(rootDir, TableName.valueOf(tableName));
    // The region is matched by its encoded name, which is also the name of its directory under the
    // table directory.
    NavigableMap<HRegionInfo, ServerName> locations = table.getRegionLocations();
    HRegionInfo targetRegion = null;
    for (Map.Entry<HRegionInfo, ServerName> region : locations.entrySet()) {
      if (region.getKey().getEncodedName().equals(regionName)) {
        targetRegion = region.getKey();
        break;
      }
    }
    table.close();
    if (targetRegion == null) {
      System.err.println("can't find region " + regionName + " in table " + tableName);
      return;
    }
    Path regionDir = new Path(tableDir, targetRegion.getEncodedName());
    HRegion region = Utils.createRegion(regionDir, conf);

    List<Pair<byte[], byte[]>> splits = SplitAndScanRegion.split(region, family, splitNum);
    // The region is closed before any thread starts; only the key pairs taken from it are needed
    // afterwards.
    region.close();
    // splitNum is only a capacity hint; split may return fewer pairs than that.
    List<ScanThread> threads = new ArrayList<ScanThread>(splitNum);
    for (Pair<byte[], byte[]> p1 : splits) {
      threads.add(new ScanThread(tableName, conf, p1.getFirst(), p1.getSecond(), batch, lookAhead,
          family, qualifier));
    }
    for (ScanThread t : threads) {
      t.start();
    }
    // The clock starts after every thread has been started, so the total excludes thread start-up,
    // although early threads may already be scanning.
    long pt = System.currentTimeMillis();
    for (ScanThread t : threads) {
      t.join();
    }
    long et = System.currentTimeMillis();
    System.err.println("Total scan time : " + (et - pt) + "ms.");
  }
}
