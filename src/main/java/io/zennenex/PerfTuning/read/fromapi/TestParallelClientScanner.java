/*
 * Measures parallel scan throughput over a whole table for one column family. main computes
 * splits, builds one ParallelScan per split with its sub-split ranges, caching, column and
 * look-ahead attribute, and runs each scan in its own ScanThread. All threads share one
 * HConnection and the static 100-thread pool, which is also passed to split computation. Each
 * thread adds its rows to the static total. main starts every thread before joining any, prints
 * wall time and the total, and only then shuts the pool and closes the connection, because the
 * scanners use both until joined.
 */
package io.zennenex.PerfTuning.read.fromapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.ParallelClientScanner;
import org.apache.hadoop.hbase.client.ParallelScan;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.mapreduce.TableParallelSplit;
import org.apache.hadoop.hbase.mapreduce.TableSplitUtils;
import org.apache.hadoop.hbase.util.Bytes;

public class TestParallelClientScanner {

	/**
	 * Shared by every ScanThread; AtomicLong keeps concurrent increments from being lost.
	 */
	private static AtomicLong total = new AtomicLong(0);
	private static ExecutorService pool = Executors.newFixedThreadPool(100);

	private static class ScanThread extends Thread {
		String tableName = null;
		Configuration conf = null;
		Scan scan;
		/**
		 * Per-thread counter, so each thread reports only the rows of its own split.
		 */
		private long count = 0;
		HConnection connection;
		ExecutorService pool;

		public ScanThread(String tableName, Configuration conf, Scan scan,
				HConnection connection, ExecutorService pool) {
			this.tableName = tableName;
			this.conf = conf;
			this.scan = scan;
			this.connection = connection;
			this.pool = pool;
		}

		/**
		 * Drains the scanner until next() returns null; pt is taken after the scanner is
		 * constructed, so construction is outside the printed time.
		 */
		public void run() {
			try {
				ParallelClientScanner scanner = new ParallelClientScanner(conf,
						scan, TableName.valueOf(tableName), connection, pool);
				long pt = System.currentTimeMillis();
				Result result = null;
				while ((result = scanner.next()) != null) {
					count++;
					total.addAndGet(1);
				}
				long et = System.currentTimeMillis();

				System.err.println("scan : " + scan + ", Result num : " + count
						+ ", Time : " + (et - pt));
				scanner.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		// Exactly six arguments are expected. args[5] is family:qualifier, where qualifier "*"
		// selects the whole family: "cf:*" adds family cf, while "cf:q1" adds only column cf:q1.
		if (args.length != 6) {
			System.err
					.println("Usage : table splitSize subSplitSize caching lookAhead cf:co");
			return;
		}
		Configuration conf = HBaseConfiguration.create();
		String tableName = args[0];
		// Both sizes must fit in an int for parseInt; they are then widened to long for getSplits.
		long splitSize = Integer.parseInt(args[1]);
		long subSplitSize = Integer.parseInt(args[2]);
		int caching = Integer.parseInt(args[3]);
		int lookAhead = Integer.parseInt(args[4]);
		byte[] family = null;
		byte[] qualifier = null;
		String[] p = args[5].split(":");
		if (!p[1].equals("*"))
			qualifier = Bytes.toBytes(p[1]);
		family = Bytes.toBytes(p[0]);

		// Only split computation is timed here. The HTable is used for that alone and is closed
		// before scanning, which goes through the shared connection.
		long t1 = System.currentTimeMillis();
		HTable table = new HTable(conf, tableName);
		List<TableParallelSplit> splits = TableSplitUtils.getSplits(table,
				family, conf, HConstants.EMPTY_START_ROW,
				HConstants.EMPTY_END_ROW, splitSize, subSplitSize, pool);
		table.close();

		long t2 = System.currentTimeMillis();
		System.err.println("split cost time : " + (t2 - t1));

		HConnection connection = HConnectionManager.createConnection(conf);

		List<ScanThread> threads = new ArrayList<ScanThread>(splits.size());
		for (TableParallelSplit s : splits) {
			System.err.println("split : " + s);
			ParallelScan scan = new ParallelScan();
			scan.setCaching(caching);
			scan.setStartRow(s.getStartRow());
			scan.setStopRow(s.getEndRow());
			scan.setParallelScanRanges(s.getSubSplits());
			if (qualifier != null)
				scan.addColumn(family, qualifier);
			else
				scan.addFamily(family);
			// lookAhead is sent as a scan attribute encoded by Bytes.toBytes(int) as 4 big-endian
			// bytes; for example 8 becomes 00 00 00 08.
			scan.setAttribute("_look_ahead_", Bytes.toBytes(lookAhead));
			threads.add(new ScanThread(tableName, conf, scan, connection, pool));
		}

		for (ScanThread t : threads) {
			t.start();
		}

		// pt is read only after every start call, so work threads do while others are still being
		// started falls outside the measured total time.
		long pt = System.currentTimeMillis();
		for (ScanThread t : threads) {
			t.join();
		}
		long et = System.currentTimeMillis();
		System.err.println("Total scan time : " + (et - pt) + "ms, total result : "
				+ total.get());
		// shutdownNow interrupts the pool's workers; it runs after all joins so no scanner is
		// still using the pool, and the connection is closed last.
		pool.shutdownNow();
		connection.close();
	}
}
