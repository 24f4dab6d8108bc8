/*
 * Splits one region into row ranges and scans them concurrently, one thread per range, to time
 * parallel reads. split takes the root-level data block index keys of every store file in the
 * chosen family, sorts them and picks evenly spaced ones. main turns those keys into contiguous
 * ranges covering the whole key space and gives each range to a ScanThread. With multiRegion set,
 * each thread gets its own region instance opened from the same directory; otherwise all threads
 * share one HRegion. Threads are started together and joined, and the total wall time is printed.
 */
package io.zennenex.PerfTuning.read.fromfile;

import io.zennenex.PerfTuning.read.Utils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.io.hfile.HFileBlockIndex;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.HStore;
import org.apache.hadoop.hbase.regionserver.RegionScanner;
import org.apache.hadoop.hbase.regionserver.StoreFile;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

public class SplitAndScanRegion {
	/**
	 * Only files whose index search tree level is not 1 contribute keys, so a family whose files
	 * all have level-1 indexes yields no split points. Each root entry is a full cell key;
	 * createKeyValueFromKey parses it so only the row is kept, since scan bounds are rows. Keys
	 * from different files are merged without removing duplicates.
	 */
	public static byte[][] split(HRegion region, byte[] family, int splitNum)
			throws NoSuchFieldException, SecurityException,
			IllegalArgumentException, IllegalAccessException {
		HStore store = (HStore) region.getStore(family);
		Collection<StoreFile> storefiles = store.getStorefiles();

		List<byte[]> keys = new ArrayList<byte[]>();
		for (StoreFile file : storefiles) {
			StoreFile.Reader reader = file.getReader();
			HFile.Reader hreader = reader.getHFileReader();
			HFileBlockIndex.BlockIndexReader indexReader = hreader
					.getDataBlockIndexReader();

			// searchTreeLevel is private, read it via reflection
			Field searchTreeLevel = indexReader.getClass().getDeclaredField(
					"searchTreeLevel");
			searchTreeLevel.setAccessible(true);
			int level = (Integer) searchTreeLevel.get(indexReader);
			System.err.println("hfile : " + file.getPath() + ", level : "
					+ level);
			if (level != 1) {
				int rootCount = indexReader.getRootBlockCount();
				for (int i = 0; i < rootCount; i++) {
					byte[] key = indexReader.getRootBlockKey(i);
					keys.add(KeyValue.createKeyValueFromKey(key).getRow());
				}
			}
		}

		byte[][] bytes = keys.toArray(new byte[0][]);
		// BYTES_COMPARATOR orders rows as unsigned bytes, the same order HBase uses for row keys,
		// so the chosen split points ascend.
		Arrays.sort(bytes, Bytes.BYTES_COMPARATOR);

		// Example: 10 keys and splitNum 3 give lag 3 and split points bytes[3] and bytes[6]. With
		// fewer keys than splitNum, lag is 0 and there are no split points.
		int lag = bytes.length / splitNum;
		System.err.println("len : " + bytes.length + ", lag : " + lag);
		// Produces splitNum - 1 keys, hence splitNum ranges. splitNum 1 gives none, and splitNum 0
		// throws ArithmeticException at the division above. The largest index used, (splitNum - 1)
		// * lag, is at most length - lag, so it stays in bounds.
		byte[][] split = new byte[lag == 0 ? 0 : splitNum - 1][];
		for (int i = 0; i < split.length; i++) {
			split[i] = bytes[(i + 1) * lag];
		}
		return split;
	}

	/**
	 * Scans one range from startRow inclusive to stopRow exclusive; an empty bound means
	 * unbounded. count and values are per instance, so threads sharing an HRegion never share a
	 * buffer.
	 */
	private static class ScanThread extends Thread {
		HRegion region = null;
		byte[] startRow = null;
		byte[] stopRow = null;
		int batch;
		int lookAhead;

		byte[] family = null;
		byte[] qualifier = null;
		private AtomicLong count = new AtomicLong(0);
		private List<Cell> values = new ArrayList<Cell>();

		public ScanThread(HRegion region, byte[] startRow, byte[] stopRow,
				int batch, int lookAhead, byte[] family, byte[] qualifier) {
			this.region = region;
			this.startRow = startRow;
			this.stopRow = stopRow;
			this.batch = batch;
			this.lookAhead = lookAhead;
			this.family = family;
			this.qualifier = qualifier;
		}

		public void run() {
			Scan s = new Scan();
			s.setBatch(batch);
			s.setStartRow(startRow);
			s.setStopRow(stopRow);
			if (qualifier != null)
				s.addColumn(family, qualifier);
			else
				s.addFamily(family);
			s.setAttribute("_look_ahead_", Bytes.toBytes(lookAhead));
			s.setCacheBlocks(false);

			try {
				RegionScanner scanner = region.getScanner(s);
				long pt = System.currentTimeMillis();
				boolean more = true;
				while (more) {
					values.clear();
					// The count is nextRaw calls, including a final call that may return no cells.
					more = scanner.nextRaw(values, s.getBatch());
					Result r = Result.create(values);
					count.addAndGet(1);
				}
				long et = System.currentTimeMillis();
				System.err.println("Count and Ser : " + count.get() + "Time : "
						+ (et - pt));
				count.set(0);

				scanner.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 7) {
			System.err
					.println("Usage : regionDir splitNum batch lookAhead cf:co multiRegion profile");
			return;
		}

		Configuration conf = HBaseConfiguration.create();

		Path regionDir = new Path(args[0]);
		int splitNum = Integer.parseInt(args[1]);
		int batch = Integer.parseInt(args[2]);
		int lookAhead = Integer.parseInt(args[3]);
		byte[] family = null;
		byte[] qualifier = null;
		String[] p = args[4].split(":");
		if (!p[1].equals("*"))
			qualifier = Bytes.toBytes(p[1]);
		family = Bytes.toBytes(p[0]);
		boolean multiRegion = Boolean.parseBoolean(args[5]);
		boolean profile = Boolean.parseBoolean(args[6]);

		if (profile) {
			System.in.read();
		}
		HRegion region = Utils.createRegion(regionDir, conf);
		byte[][] split = split(region, family, splitNum);
		for (byte[] b : split) {
			System.err.println("split key : " + Bytes.toString(b));
		}

		// Builds contiguous ranges: keys k1, k2 give [start, k1), [k1, k2) and [k2, end). n keys
		// thus produce n + 1 ranges, and each row falls in exactly one range.
		List<Pair<byte[], byte[]>> splits = new ArrayList<Pair<byte[], byte[]>>(
				splitNum);
		for (int i = 0; i < split.length; i++) {
			if (i == 0) {
				splits.add(new Pair<byte[], byte[]>(HConstants.EMPTY_START_ROW,
						split[i]));
			} else {
				splits.add(new Pair<byte[], byte[]>(split[i - 1], split[i]));
			}

			if (i == split.length - 1) {
				splits.add(new Pair<byte[], byte[]>(split[i],
						HConstants.EMPTY_END_ROW));
			}
		}
		// no split keys: scan the whole region as one range
		if (split.length == 0) {
			splits.add(new Pair<byte[], byte[]>(HConstants.EMPTY_START_ROW,
					HConstants.EMPTY_END_ROW));
		}

		List<ScanThread> threads = new ArrayList<ScanThread>(splitNum);
		for (Pair<byte[], byte[]> p1 : splits) {
			// Extra regions are opened here, before any thread starts, so their open time is
			// outside the measured scan time. With multiRegion set, the region used for splitting
			// is not scanned at all.
			HRegion r = multiRegion ? Utils.createRegion(regionDir, conf) : region;
			threads.add(new ScanThread(r, p1.getFirst(), p1.getSecond(),
					batch, lookAhead, family, qualifier));
		}
		for (ScanThread t : threads) {
			t.start();
		}

		// pt is taken after all starts, so the printed time runs from the last start to the last
		// join.
		long pt = System.currentTimeMillis();
		for (ScanThread t : threads) {
			t.join();
		}
		long et = System.currentTimeMillis();

		System.err.println("Total scan time : " + (et - pt) + "ms.");
	}
}
