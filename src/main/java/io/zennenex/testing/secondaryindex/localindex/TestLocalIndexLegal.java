/*
 * End-to-end check that a table's local index stays consistent across a region split. startup
 * creates the namespace and indexed table through TestLocalIndexBase and opens a table handle. run
 * writes random rows, asks the master to split and waits, then compares, region by region, the row
 * count of a plain scan with the count of a local-index scan over the same key range. succ holds
 * the outcome and errorMessage the reason for a failure; teardown closes the handle before
 * removing the table and namespace.
 */
package io.zennenex.testing.secondaryindex.localindex;

import io.zennenex.testing.framework.Test;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.math.RandomUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.LocalIndexScan;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

public class TestLocalIndexLegal implements Test{
  public static final Log LOG = LogFactory.getLog(TestLocalIndexLegal.class);

  protected TestLocalIndexBase base = null;
  protected HTableInterface htable = null;

  protected boolean succ = false;
  protected StringBuilder errorMessage = new StringBuilder();

  @Override
  public void startup() throws Exception {
    base = new TestLocalIndexBase();
    base.createNameSpace();
    base.createTable();
    htable = new HTable(base.getConf(), TableName.valueOf(base.getNamespace(), base.getTableName()));
  }

  @Override
  public void teardown() throws Exception {
    htable.close();
    base.clear();
  }

  @Override
  public void run() throws Exception {
    initializeData();
    splitRegion();
    succ = checkLegal();
  }

  @Override
  public boolean isSucc() {
    return succ;
  }

  @Override
  public String generateReport() {
    return "SUCCESS";
  }

  @Override
  public String generateErrorMsg() {
    return errorMessage.toString();
  }

  private void initializeData() throws IOException {
    // With autoflush off, puts are buffered on the client and sent only when the buffer fills or
    // at flushCommits below.
    htable.setAutoFlushTo(false);
    // 1<<20 = 1,048,576 puts; random row keys can repeat and then overwrite the same row, so the
    // table may hold fewer rows than that.
    for (int i = 0; i < 1<<20; i++) {
      Put put = new Put(Bytes.toBytes("r" + RandomUtils.nextInt()));
      put.add(base.getFamily(), base.getQualifier(), Bytes.toBytes("v" + RandomUtils.nextInt()));
      htable.put(put);
    }
    htable.flushCommits();
  }

  /**
   * Polls every 100 ms until the table reports more than one region, for at most a minute; a
   * region that did not split is then reported by checkLegal.
   */
  private void splitRegion() throws IOException, InterruptedException {
    base.getAdmin().split(TableName.valueOf(base.getNamespace(), base.getTableName()).getName());
    int regionSize = 1;
    int count = 0;
    do {
      regionSize = base.getAdmin().getTableRegions(htable.getName()).size();
      count++;
      Thread.sleep(100);
    } while (regionSize <= 1 && count < 600);
    LOG.info("==================RegionSize: " + regionSize + ". Try count: " + count);
  }

  private boolean checkLegal() throws IOException {
    List<HRegionInfo> hregionInfos = base.getAdmin().getTableRegions(
        TableName.valueOf(base.getNamespace(), base.getTableName()));
    // Fewer than two regions means the split did not finish within the wait, which fails the test
    // before any counting.
    if (hregionInfos.size() <= 1) {
      errorMessage.append("Can not split region!\n");
      return false;
    }
    // Each region is counted using its own start and end keys, and the first and last regions have
    // empty boundary keys, which Scan treats as open ends; the first mismatch ends the check.
    for (HRegionInfo info : hregionInfos) {
      int originalCount = getOriginalCount(info.getStartKey(), info.getEndKey());
      int indexCount = getLocalIndexCount(info.getStartKey(), info.getEndKey());
      LOG.info("==================OriginalCount: " + originalCount + ". IndexCount: " + indexCount);
      if (originalCount != indexCount) {
        errorMessage.append("Region count is not illegal! OriginalCount: " + originalCount +
            ". IndexCount: " + indexCount);
        return false;
      }
    }
    return true;
  }

  private int getOriginalCount(byte[] start, byte []stop) throws IOException {
    int count = 0;
    Scan scan = new Scan(start, stop);
    ResultScanner rs = htable.getScanner(scan);
    Iterator<Result> iter = rs.iterator();
    while (iter.hasNext()) {
      iter.next();
      count++;
    } 
    rs.close();
    return count;
  }

  /**
   * Scans the same key range but reads the index family through setIndexScan with
   * setAccessMain(false); each Result returned counts as one index entry, so a consistent index
   * yields the number getOriginalCount returns.
   */
  private int getLocalIndexCount(byte[] start, byte[] stop) throws IOException {
    int count = 0;
    LocalIndexScan scan = new LocalIndexScan(start, stop);
    scan.setUseLocalIndex(true);
    Scan indexScan = new Scan();
    indexScan.addFamily(base.getIndexFamily());
    scan.setIndexScan(indexScan, base.getIndexFamily());
    scan.setAccessMain(false);
    ResultScanner rs = htable.getScanner(scan);
    Iterator<Result> iter = rs.iterator();
    while (iter.hasNext()) {
      iter.next();
      count++;
    }
    rs.close();
    return count;
  }
}
