/*
 * Opens an HBase region straight from its directory on the filesystem, without a region server,
 * and prints the elapsed milliseconds of each stage to stderr. createRegion reads the region info
 * file from the region directory and the table descriptor from its parent table directory. It then
 * hands both to openRegion, which builds the region and initializes it. The callers in this
 * document close the returned region themselves.
 */
package io.zennenex.PerfTuning.read;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.HRegionFileSystem;
import org.apache.hadoop.hbase.util.FSTableDescriptors;

public class Utils {
  private static HRegion openRegion(final Path tableDir, final FileSystem fs,
      final Configuration conf, HRegionInfo hri, final HTableDescriptor htd) throws IOException {

    // open the HRegion
    long t = System.currentTimeMillis();
    // The null arguments mean the region is built with no write-ahead log and no region server
    // services, so it is only opened for reading its stores here.
    HRegion r = new HRegion(tableDir, null, fs, conf, hri, htd, null);
    long t2 = System.currentTimeMillis();
    System.err.println("three : " + (t2 - t));
    // initialize opens the stores and their store file readers; the split methods read those
    // readers, so they need this step first.
    r.initialize();
    t = System.currentTimeMillis();
    System.err.println("four : " + (t - t2));
    return r;
  }

  public static HRegion createRegion(Path regionDir, Configuration conf) throws IOException {
    FileSystem fs = regionDir.getFileSystem(conf);
    long t = System.currentTimeMillis();
    HRegionInfo hri = HRegionFileSystem.loadRegionInfoFileContent(fs, regionDir);
    long t2 = System.currentTimeMillis();
    System.err.println("one : " + (t2 - t));
    // The parent of the region directory is the table directory, which holds the table descriptor.
    HTableDescriptor htd = FSTableDescriptors.getTableDescriptorFromFs(fs, regionDir.getParent());
    t = System.currentTimeMillis();
    System.err.println("two : " + (t - t2));
    return Utils.openRegion(regionDir.getParent(), fs, conf, hri, htd);
  }
}
