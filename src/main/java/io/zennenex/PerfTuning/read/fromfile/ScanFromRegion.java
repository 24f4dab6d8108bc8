/*
 * Times a full scan of one region opened from its directory with Utils.createRegion. main builds a
 * Scan with a batch size, one column or family, the look-ahead attribute and block caching off. It
 * then pulls batches with nextRaw into the static values list, wrapping each batch in a Result so
 * that conversion is inside the timed loop. The printed count is the number of nextRaw calls, not
 * rows or cells. run repeats the loop for a scanner and Scan supplied by a caller.
 */
package io.zennenex.PerfTuning.read.fromfile;

import io.zennenex.PerfTuning.read.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.RegionScanner;
import org.apache.hadoop.hbase.util.Bytes;

public class ScanFromRegion {
	/**
	 * Reused for every batch and cleared before each nextRaw, which appends to the list it is
	 * given. It is assigned only in main, so run needs main to have set it first.
	 */
	private static List<Cell> values;
	private static AtomicLong count = new AtomicLong(0);

	public static void main(String[] args) throws IOException,
			InterruptedException {
		if (args.length != 5) {
			System.err
					.println("Usage : regionDir batch lookAhead cf:co profile");
			return;
		}
		
		
		Configuration conf = HBaseConfiguration.create();
		
		Path regionDir = new Path(args[0]);
		// batch caps the cells nextRaw returns per call: a row of 250 cells with batch 100 comes
		// back in three calls of 100, 100 and 50.
		int batch = Integer.parseInt(args[1]);
		values = new ArrayList<Cell>();

		boolean profile = Boolean.parseBoolean(args[4]);
		if (profile) {
			System.in.read();
		}
		
		long bt = System.currentTimeMillis();
		HRegion region = Utils.createRegion(regionDir, conf);
		long et1 = System.currentTimeMillis();
		System.err.println("open time : " + (et1 - bt) + " ms.");

		Scan s = new Scan();
		s.setBatch(batch);
		String[] p = args[3].split(":");
		if (p[1].equals("*"))
			s.addFamily(Bytes.toBytes(p[0]));
		else
			s.addColumn(Bytes.toBytes(p[0]), Bytes.toBytes(p[1]));
		s.setAttribute("_look_ahead_", Bytes.toBytes(Integer.parseInt(args[2])));
		// Blocks read by this scan are not added to the block cache.
		s.setCacheBlocks(false);

		RegionScanner scanner = region.getScanner(s);
		long pt = System.currentTimeMillis();
		boolean more = true;
		while (more) {
			values.clear();
			// nextRaw returns false once no rows remain, but that last call's cells are still
			// wrapped and counted, so an empty region still reports a count of 1.
			more = scanner.nextRaw(values, s.getBatch());
			Result r = Result.create(values);
			count.addAndGet(1);
		}
		long et = System.currentTimeMillis();
		System.err.println("Count and Ser : " + count.get() + "Time : "
				+ (et - pt));
		count.set(0);

		scanner.close();
	}

	/**
	 * Same loop as main with a local counter; it shares the static values list, so it must not run
	 * alongside another loop that uses it.
	 */
	public static void run(RegionScanner scanner, Scan s) throws IOException {

		int count = 0;

		long pt = System.currentTimeMillis();
		boolean more = true;
		while (more) {
			values.clear();
			more = scanner.nextRaw(values, s.getBatch());
			Result r = Result.create(values);
			count++;
		}
		long et = System.currentTimeMillis();
		System.err.println("Count and Ser : " + count + "Time : " + (et - pt));
	}
}
