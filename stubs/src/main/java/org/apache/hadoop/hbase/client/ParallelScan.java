package org.apache.hadoop.hbase.client;

import java.util.List;

import org.apache.hadoop.hbase.util.Pair;

/**
 * Stand-in for the host's scan with parallel ranges: the row ranges [start, stop) that a
 * ParallelClientScanner reads concurrently.
 */
public class ParallelScan extends Scan {
  private List<Pair<byte[], byte[]>> parallelScanRanges;

  public void setParallelScanRanges(List<Pair<byte[], byte[]>> ranges) {
    this.parallelScanRanges = ranges;
  }

  public List<Pair<byte[], byte[]>> getParallelScanRanges() {
    return parallelScanRanges;
  }
}
