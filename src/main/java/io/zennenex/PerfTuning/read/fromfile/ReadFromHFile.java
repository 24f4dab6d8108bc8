/*
 * Times a sequential read of every cell in one HFile. The reader is opened through the file's own
 * filesystem with a cache config built from the HBase configuration. A scanner positioned at the
 * first cell then counts cells until it runs out, optionally printing each row key. With the
 * profile flag, the program first blocks on one byte of standard input before doing any work.
 */
package io.zennenex.PerfTuning.read.fromfile;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.io.hfile.HFileScanner;
import org.apache.hadoop.hbase.util.Bytes;

public class ReadFromHFile {
	/**
	 * Uses do-while because the caller has already positioned the scanner with seekTo, so the
	 * current cell is counted before next() is tried. main therefore calls this only when seekTo
	 * found a cell. It counts cells, not rows: a row with three columns adds 3.
	 */
	private static int readAllRecords(HFileScanner scanner, boolean printKey)
			throws IOException {

		int count = 0;
		do {
			count++;
			KeyValue kv = scanner.getKeyValue();
			if (printKey) {
				System.err.println("rowKey : " + Bytes.toString(kv.getRow()));
			}
		} while (scanner.next());
		return count;
	}

	public static void main(String[] args) throws IOException,
			InterruptedException {
		if (args.length != 3) {
			System.err.println("Usage : hfilepath printKey profile");
			return;
		}

		Configuration conf = HBaseConfiguration.create();
		CacheConfig cacheConf = new CacheConfig(conf);

		Path hfile = new Path(args[0]);
		boolean printKey = Boolean.parseBoolean(args[1]);
		boolean profile = Boolean.parseBoolean(args[2]);

		if (profile) {
			System.in.read();
		}

		FileSystem fs = hfile.getFileSystem(conf);

		FSDataInputStream fin = fs.open(hfile);
		HFile.Reader reader = HFile.createReader(fs, hfile, cacheConf, conf);

		reader.getTrailer();
		reader.loadFileInfo();

		// Arguments are cacheBlocks=true and pread=false, so blocks are read with stream reads
		// rather than positional reads.
		HFileScanner scanner = reader.getScanner(true, false);
		boolean any = scanner.seekTo();

		// The timer covers only the record loop, not opening the reader or seeking to the first
		// cell.
		long bt = System.currentTimeMillis();
		int count = any ? readAllRecords(scanner, printKey) : 0;
		long et = System.currentTimeMillis();
		System.err.println("time : " + (et - bt) + ", count : " + count);
		reader.close();
		fin.close();
	}
}
