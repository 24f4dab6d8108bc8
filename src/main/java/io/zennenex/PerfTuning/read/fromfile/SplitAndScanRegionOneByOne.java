/*
 * Picks split keys the same way as the concurrent version, but scans the resulting ranges one
 * after another instead of in parallel. The region opened for splitting is closed before any scan.
 * Each range then goes to run, which opens a fresh region from the directory, scans the range and
 * closes the scanner and region before returning. Each printed time includes that region's open
 * time.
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

public class SplitAndScanRegionOneByOne {
	/**
	 * Split points come from root index keys of store files whose index level is not 1, reduced to
	 * rows and sorted as unsigned bytes. For example, 7 keys with splitNum 2 give lag 3 and one
	 * point, bytes[3].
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
		Arrays.sort(bytes, Bytes.BYTES_COMPARATOR);

		// Example: 10 keys and splitNum 3 give lag 3 and split points bytes[3] and bytes[6]. With
		// fewer keys than splitNum, lag is 0 and there are no split points.
		int lag = bytes.length / splitNum;
		System.err.println("len : " + bytes.length + ", lag : " + lag);
		byte[][] split = new byte[lag == 0 ? 0 : splitNum - 1][];
		for (int i = 0; i < split.length; i++) {
			split[i] = bytes[(i + 1) * lag];
		}
		return split;
	}

	/**
	 * Handles one range end to end. An IOException is printed and swallowed, so a failing range
	 * does not stop the ranges after it.
	 */
	public static void run(Path regionDir, Configuration conf, byte[] startRow,
			byte[] stopRow, int batch, int lookAhead, byte[] family,
			byte[] qualifier) {
		AtomicLong count = new AtomicLong(0);
		List<Cell> values = new ArrayList<Cell>();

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
			// pt is read before the region is opened, and et is reassigned after the loop, so the
			// printed time is open time plus scan time.
			long pt = System.currentTimeMillis();
			HRegion region = Utils.createRegion(regionDir, conf);
			long et = System.currentTimeMillis();
			System.err.println("open time : " + (et - pt));
			RegionScanner scanner = region.getScanner(s);
			boolean more = true;

			while (more) {
				values.clear();
				more = scanner.nextRaw(values, s.getBatch());
				Result r = Result.create(values);
				count.addAndGet(1);
			}
			et = System.currentTimeMillis();
			System.err.println("Count and Ser : " + count.get() + "Time : "
					+ (et - pt));
			count.set(0);

			scanner.close();
			// The region is closed per range so the next call starts from a freshly opened one.
			region.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static void main(String[] args) throws Exception {
		if (args.length != 6) {
			System.err
					.println("Usage : regionDir splitNum batch lookAhead cf:co profile");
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
		boolean profile = Boolean.parseBoolean(args[5]);

		if (profile) {
			System.in.read();
		}
		// This region is used only to pick split keys, then closed; each range reopens its own.
		HRegion region = Utils.createRegion(regionDir, conf);
		byte[][] split = split(region, family, splitNum);
		region.close();
		for (byte[] b : split) {
			System.err.println("split key : " + Bytes.toString(b));
		}

		List<Pair<byte[], byte[]>> splits = new ArrayList<Pair<byte[], byte[]>>(
				splitNum);
		// First range runs from the empty start row to split[0], middle ranges join neighbouring
		// keys, and the last runs from the final key to the empty end row; n keys give n + 1
		// ranges.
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

		// Ranges run strictly in key order on the calling thread; no overall time is printed, only
		// each range's own time.
		for (Pair<byte[], byte[]> p1 : splits) {
			run(regionDir, conf, p1.getFirst(), p1.getSecond(), batch,
					lookAhead, family, qualifier);
		}
	}
}
