/*
 * Reads len bytes starting at a byte offset in one file, taking path, offset and len from the
 * arguments, and prints them to stderr with non-printable bytes escaped.
 */
package io.zennenex.PerfTuning.read.fromapi;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.util.Bytes;

public class ReadAndCheckData {
  public static void main(String[] args) throws IOException {
    System.err.println("Path offset len.");
    Path p = new Path(args[0]);
    int offset = Integer.parseInt(args[1]);
    int len = Integer.parseInt(args[2]);
    FileSystem fs = p.getFileSystem(HBaseConfiguration.create());
    FSDataInputStream stream = fs.open(p);
    byte[] data = new byte[len];
    // This positional read leaves the stream position unchanged and may return fewer bytes than
    // asked; only the assert, enabled with -ea, checks that.
    int ret = stream.read(offset, data, 0, len);
    assert ret == len;
    System.err.println(Bytes.toStringBinary(data));
  }
}
