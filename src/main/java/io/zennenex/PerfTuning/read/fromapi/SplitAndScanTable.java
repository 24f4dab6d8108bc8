/*
 * Times a parallel scan of a whole table that is cut into ranges by data size. split walks every
 * region in the client's region locations and opens each one from the filesystem. For each region
 * it sums the uncompressed bytes of the family's store files and picks row boundaries among the
 * root index keys of multi-level store files, so that each range holds about splitSize bytes. main
 * starts one ScanThread per range, each thread adds its results to the shared total, and once
 * every thread has joined main prints the wall time and that total.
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
import java.util.concurrent.atomic.AtomicLong;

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
import org.apache.hadoop.hbase.io.hfile.FixedFileTrailer;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.io.hfile.HFileBlockIndex;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.HStore;
import org.apache.hadoop.hbase.regionserver.StoreFile;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.FSUtils;
import org.apache.hadoop.hbase.util.Pair;

public class SplitAndScanTable {

  /**
   * Every ScanThread increments this counter at once; an AtomicLong keeps concurrent increments
   * from being lost.
   */
  private static AtomicLong total = new AtomicLong();

  /**
   * Returns pairs for all regions, walked in the order of the locations map, and each region's
   * pairs run contiguously from its start key to its end key.
   */
  public static List<Pair<byte[], byte[]>> split(String tableName, Configuration conf,
      byte[] family, long splitSize) throws NoSuchFieldException, SecurityException,
      IllegalArgumentException, IllegalAccessException, IOException {
    List<Pair<byte[], byte[]>> splits = new ArrayList<Pair<byte[], byte[]>>();
    HTable table = new HTable(conf, tableName);
    Path rootDir = new Path(conf.get(HConstants.HBASE_DIR));
    Path tableDir = FSUtils.getTableDir(rootDir, TableName.valueOf(tableName));
    NavigableMap<HRegionInfo, ServerName> locations = table.getRegionLocations();
    // The table handle is only needed for the region locations; everything after this reads the
    // filesystem.
    table.close();
    for (Map.Entry<HRegionInfo, ServerName> e : locations.entrySet()) {
      HRegionInfo targetRegion = e.getKey();
      Path regionDir = new Path(tableDir, targetRegion.getEncodedName());
      HRegion region = Utils.createRegion(regionDir, conf);
      HStore store = (HStore) region.getStore(family);
      Collection<StoreFile> storefiles = store.getStorefiles();
      List<byte[]> keys = new ArrayList<byte[]>();
      long totalSize = 0;
      int multiLevelFiles = 0;
      for (StoreFile file : storefiles) {
        StoreFile.Reader reader = file.getReader();
        HFile.Reader hreader = reader.getHFileReader();
        FixedFileTrailer trailer = hreader.getTrailer();
        // The trailer's uncompressed byte count, summed over the family's store files, is the size
        // that splitSize is measured against.
        totalSize += trailer.getTotalUncompressedBytes();
        HFileBlockIndex.BlockIndexReader indexReader = hreader.getDataBlockIndexReader();
        // the index depth is not exposed, so read it via reflection
        Field searchTreeLevel = indexReader.getClass().getDeclaredField("searchTreeLevel");
        searchTreeLevel.setAccessible(true);
        int level = (Integer) searchTreeLevel.get(indexReader);
        System.err.println("hfile : " + file.getPath() + ", level : " + level);
        if (level != 1) {
          // multiLevelFiles counts the files with a multi-level index; only those add root keys.
          multiLevelFiles++;
          int rootCount = indexReader.getRootBlockCount();
          for (int i = 0; i < rootCount; i++) {
            byte[] key = indexReader.getRootBlockKey(i);
            keys.add(KeyValue.createKeyValueFromKey(key).getRow());
            System.err
                .println("root key : " + Bytes.toString(KeyValue.createKeyValueFromKey(key).getRow()));
          }
        }
      }

      // The region is closed here; the code below only reads its region info for start and end
      // keys.
      region.close();
      System.err.println("Keys in one region.");
      for (byte[] b : keys) {
        System.err.println("key : " + Bytes.toString(b));
      }
      // With totalSize 250,000,000 and splitSize 100,000,000 this is 2 + 1 = 3, and any size below
      // splitSize gives 1; a splitSize of 0 throws on the long division.
      int splitNum = (int) (totalSize / splitSize + 1);
      // A region smaller than splitSize stays one pair, and its collected keys go unused.
      if (splitNum == 1) {
        splits.add(new Pair<byte[], byte[]>(region.getRegionInfo().getStartKey(), region
            .getRegionInfo().getEndKey()));
        continue;
      }
      byte[][] bytes = keys.toArray(new byte[0][]);
      Arrays.sort(bytes, Bytes.BYTES_COMPARATOR);
      // take every lag-th sorted root key as a split boundary
      int lag = bytes.length / splitNum;
      // lag is at least 1 so the loop below advances, and at least multiLevelFiles. With 12
      // keys, splitNum 3 and multiLevelFiles 2, lag is 4. The boundaries are then bytes[3],
      // bytes[7] and bytes[11], giving 4 pairs.
      lag = lag == 0 ? 1 : lag;
      lag = Math.max(lag, multiLevelFiles);
      System.err.println("len : " + bytes.length + ", lag : " + lag);
      List<byte[]> split = new ArrayList<byte[]>();
      // Starting at lag - 1 makes the first boundary the lag-th sorted key. A boundary that is
      // not above the previous one (or the region's start key) would make a range [k, k), which
      // HBase scans as the single row k, so it is skipped.
      for (int i = lag - 1; i < bytes.length; i += lag) {
        byte[] last = split.isEmpty() ? region.getRegionInfo().getStartKey()
            : split.get(split.size() - 1);
        if (Bytes.compareTo(bytes[i], last) > 0) {
          split.add(bytes[i]);
        }
      }
      // No boundary survived, either because there were no keys or none lay above the start key,
      // so the region stays one pair.
      if (split.isEmpty()) {
        splits.add(new Pair<byte[], byte[]>(region.getRegionInfo().getStartKey(), region
            .getRegionInfo().getEndKey()));
        continue;
      }
      // Same pairing as the single-region case: k kept boundaries give k + 1 contiguous pairs.
      for (int i = 0; i < split.size(); i++) {
        if (i == 0) {
          splits.add(new Pair<byte[], byte[]>(region.getRegionInfo().getStartKey(), split.get(i)));
        } else {
          splits.add(new Pair<byte[], byte[]>(split.get(i - 1), split.get(i)));
        }
        if (i == split.size() - 1) {
          splits.add(new Pair<byte[], byte[]>(split.get(i), region.getRegionInfo().getEndKey()));
        }
      }
    }
    return splits;
  }

  /**
   * Differs from the single-region scanner in two ways: it sets caching instead of batch and it
   * feeds the shared total.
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
      // The batch argument is used as caching here, the number of rows fetched per RPC; with no
      // batch set, each Result is one whole row.
      s.setCaching(batch);
      s.setStartRow(startRow);
      s.setStopRow(stopRow);
      if (qualifier != null) {
        s.addColumn(family, qualifier);
      } else {
        s.addFamily(family);
      }
      s.setAttribute("_look_ahead_", Bytes.toBytes(lookAhead));
      s.setCacheBlocks(false);
      try {
        HTable table = new HTable(conf, tableName);
        ResultScanner scanner = table.getScanner(s);
        long pt = System.currentTimeMillis();
        Result result = null;
        while ((result = scanner.next()) != null) {
          count++;
          total.addAndGet(1);
        }
        long et = System.currentTimeMillis();
        System.err.println("split, start : " + Bytes.toString(startRow) + ", end : "
            + Bytes.toString(stopRow) + ", Result num : " + count + ", Time : " + (et - pt));
        scanner.close();
        table.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Takes five arguments: table, splitSize in uncompressed bytes, caching, lookAhead and a cf:co
   * column spec.
   */
  public static void main(String[] args) throws Exception {
    if (args.length != 5) {
      System.err.println("Usage : table splitSize caching lookAhead cf:co");
      return;
    }
    Configuration conf = HBaseConfiguration.create();
    String tableName = args[0];
    // splitSize is parsed as an int, so values above 2147483647 fail to parse even though it is
    // held as a long.
    long splitSize = Integer.parseInt(args[1]);
    int batch = Integer.parseInt(args[2]);
    int lookAhead = Integer.parseInt(args[3]);
    byte[] family = null;
    byte[] qualifier = null;
    String[] p = args[4].split(":");
    if (!p[1].equals("*")) {
      qualifier = Bytes.toBytes(p[1]);
    }
    family = Bytes.toBytes(p[0]);

    long t1 = System.currentTimeMillis();
    // The split time includes opening every region of the table from the filesystem.
    List<Pair<byte[], byte[]>> splits = SplitAndScanTable.split(tableName, conf, family, splitSize);
    long t2 = System.currentTimeMillis();
    System.err.println("split time : " + (t2 - t1) + " ms.");
    List<ScanThread> threads = new ArrayList<ScanThread>(splits.size());
    System.err.println("split num : " + splits.size());
    for (Pair<byte[], byte[]> p1 : splits) {
      System.err.println("split info, start : " + Bytes.toString(p1.getFirst()) + ", end : "
          + Bytes.toString(p1.getSecond()));
      threads.add(new ScanThread(tableName, conf, p1.getFirst(), p1.getSecond(), batch, lookAhead,
          family, qualifier));
    }
    for (ScanThread t : threads) {
      t.start();
    }
    // The clock starts only after all threads are started, so thread start-up is left out of the
    // total time.
    long pt = System.currentTimeMillis();
    for (ScanThread t : threads) {
      t.join();
    }
    long et = System.currentTimeMillis();
    System.err.println("Total scan time : " + (et - pt) + "ms, total result : " + total.get());
  }
}
