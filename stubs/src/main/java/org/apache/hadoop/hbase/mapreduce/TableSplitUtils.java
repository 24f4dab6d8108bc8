package org.apache.hadoop.hbase.mapreduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.io.hfile.HFileBlockIndex;
import org.apache.hadoop.hbase.regionserver.StoreFileInfo;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.FSUtils;
import org.apache.hadoop.hbase.util.Pair;

/**
 * Stand-in for the host's split utility: splits a row range of a table by the stored size of one
 * family. Each region's store files are read on the pool: every root data-index key of a file
 * stands for an equal share of the file's size, and a boundary is placed at the key where the
 * bytes since the last boundary reach the split size. Splits cover the range without gap or
 * overlap and never cross a region boundary; each split's sub-splits cover it the same way at
 * the sub-split size. A region with no store files is one split.
 */
public class TableSplitUtils {

  public static List<TableParallelSplit> getSplits(HTable table, byte[] family,
      final Configuration conf, byte[] startRow, byte[] endRow, final long splitSize,
      final long subSplitSize, ExecutorService pool) throws IOException {
    final Path tableDir = FSUtils.getTableDir(FSUtils.getRootDir(conf), table.getName());
    final String familyName = Bytes.toString(family);
    List<Future<List<TableParallelSplit>>> futures = new ArrayList<Future<List<TableParallelSplit>>>();
    for (HRegionInfo region : table.getRegionLocations().keySet()) {
      final byte[] start = max(region.getStartKey(), startRow);
      final byte[] end = min(region.getEndKey(), endRow);
      if (end.length > 0 && Bytes.compareTo(start, end) >= 0) {
        continue;
      }
      final Path familyDir = new Path(new Path(tableDir, region.getEncodedName()), familyName);
      futures.add(pool.submit(new Callable<List<TableParallelSplit>>() {
        public List<TableParallelSplit> call() throws IOException {
          TreeMap<byte[], Long> keys = readKeys(familyDir, conf);
          List<TableParallelSplit> splits = new ArrayList<TableParallelSplit>();
          for (Pair<byte[], byte[]> split : cut(keys, start, end, splitSize)) {
            splits.add(new TableParallelSplit(split.getFirst(), split.getSecond(),
                cut(keys, split.getFirst(), split.getSecond(), subSplitSize)));
          }
          return splits;
        }
      }));
    }
    List<TableParallelSplit> splits = new ArrayList<TableParallelSplit>();
    for (Future<List<TableParallelSplit>> f : futures) {
      try {
        splits.addAll(f.get());
      } catch (InterruptedException e) {
        throw new IOException(e);
      } catch (ExecutionException e) {
        throw new IOException(e.getCause());
      }
    }
    return splits;
  }

  /** The rows of the root data-index keys of the family's store files, with their byte shares. */
  static TreeMap<byte[], Long> readKeys(Path familyDir, Configuration conf) throws IOException {
    TreeMap<byte[], Long> keys = new TreeMap<byte[], Long>(Bytes.BYTES_COMPARATOR);
    FileSystem fs = familyDir.getFileSystem(conf);
    if (!fs.exists(familyDir)) {
      return keys;
    }
    CacheConfig cacheConf = new CacheConfig(conf);
    for (FileStatus file : fs.listStatus(familyDir)) {
      if (file.isDirectory() || file.getPath().getName().startsWith(".")
          || StoreFileInfo.isReference(file.getPath())) {
        continue;
      }
      HFile.Reader reader = HFile.createReader(fs, file.getPath(), cacheConf, conf);
      try {
        HFileBlockIndex.BlockIndexReader index = reader.getDataBlockIndexReader();
        int count = index.getRootBlockCount();
        for (int i = 0; i < count; i++) {
          byte[] row = KeyValue.createKeyValueFromKey(index.getRootBlockKey(i)).getRow();
          Long size = keys.get(row);
          keys.put(row, (size == null ? 0 : size) + file.getLen() / count);
        }
      } finally {
        reader.close();
      }
    }
    return keys;
  }

  /** Cuts [start, end) at the keys where the bytes since the last cut reach size. */
  static List<Pair<byte[], byte[]>> cut(TreeMap<byte[], Long> keys, byte[] start, byte[] end,
      long size) {
    List<Pair<byte[], byte[]>> ranges = new ArrayList<Pair<byte[], byte[]>>();
    byte[] from = start;
    long bytes = 0;
    for (Map.Entry<byte[], Long> e : keys.entrySet()) {
      byte[] key = e.getKey();
      if (end.length > 0 && Bytes.compareTo(key, end) >= 0) {
        break;
      }
      if (Bytes.compareTo(key, from) > 0 && bytes >= size) {
        ranges.add(new Pair<byte[], byte[]>(from, key));
        from = key;
        bytes = 0;
      }
      if (Bytes.compareTo(key, start) >= 0) {
        bytes += e.getValue();
      }
    }
    ranges.add(new Pair<byte[], byte[]>(from, end));
    return ranges;
  }

  private static byte[] max(byte[] a, byte[] b) {
    return Bytes.compareTo(a, b) >= 0 ? a : b;
  }

  /** The smaller end row, an empty one being no end. */
  private static byte[] min(byte[] a, byte[] b) {
    if (a.length == 0) {
      return b;
    }
    return b.length == 0 || Bytes.compareTo(a, b) <= 0 ? a : b;
  }
}
