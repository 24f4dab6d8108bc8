/*
 * Creates a uniquely named namespace and table whose single family uses prefix-tree block encoding
 * with Snappy compression. It loads num rows through a buffered writer, then scans forward and
 * backward, checking that row keys strictly ascend and then strictly descend and that each pass
 * returns exactly num rows. run records timings in report and the first problem found in errMsg,
 * and it sets isSucc only when every check passes. startup must run first to build conf and admin,
 * and teardown drops the table and namespace and closes admin.
 */
package io.zennenex.testing.smallcase;

import io.zennenex.testing.framework.Test;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.io.encoding.DataBlockEncoding;
import org.apache.hadoop.hbase.util.Bytes;

public class TestPrefixTreeEncoding implements Test {

  HBaseAdmin admin = null;
  Configuration conf = null;
  /**
   * The millisecond suffix means runs started in different milliseconds get different namespace
   * and table names.
   */
  final String namespace = "TestPrefixTreeEncodingNameSpace" + System.currentTimeMillis();
  final String tableName = "TestCreateTable" + System.currentTimeMillis();
  final String family = "f";
  final String qualifier = "c";
  boolean isSucc = false;
  /**
   * Number of rows written and expected back from each scan; keys run from key0 to key(num-1).
   */
  int num = 100000;
  String report = null;
  String errMsg = null;

  @Override
  public void startup() throws Exception {
    conf = HBaseConfiguration.create();
    admin = new HBaseAdmin(conf);
  }

  @Override
  public void teardown() throws Exception {
    // admin is non-null only after startup has run. The table is disabled first because HBase will
    // not delete an enabled table, and the namespace can be removed only once it holds no tables.
    if (admin != null) {
      admin.disableTable(TableName.valueOf(namespace, tableName));
      admin.deleteTable(TableName.valueOf(namespace, tableName));
      admin.deleteNamespace(namespace);
      admin.close();
    }
  }

  @Override
  public void run() throws Exception {
    NamespaceDescriptor ndesc = NamespaceDescriptor.create(namespace).build();
    admin.createNamespace(ndesc);
    HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(Bytes.toBytes(namespace), Bytes.toBytes(tableName)));
    HColumnDescriptor f = new HColumnDescriptor("f");
    f.setDataBlockEncoding(DataBlockEncoding.PREFIX_TREE);
    f.setCompressionType(Compression.Algorithm.SNAPPY);
    desc.addFamily(f);
    admin.createTable(desc);
    // insert records through put.
    long bt = System.currentTimeMillis();
    HTable table = new HTable(conf, TableName.valueOf(namespace, tableName));
    // Puts are buffered on the client instead of being sent one by one, and the true flag clears
    // the buffer if a flush fails. Rows can stay unsent until flushCommits, so the scans below
    // depend on that call.
    table.setAutoFlush(false, true);
    for (int i = 0; i < num; i++) {
      Put p = new Put(Bytes.toBytes("key" + i));
      p.add(Bytes.toBytes("f"), Bytes.toBytes("c"), Bytes.toBytes("value" + i));
      table.put(p);
    }
    table.flushCommits();
    long et = System.currentTimeMillis();
    // The insert time covers opening the table, buffering every put and the final flush.
    report = "Insert num : " + num + ", insert time : " + (et - bt) + " ms.";
    Result r = null;
    Scan s = new Scan();
    ResultScanner scanner = table.getScanner(s);
    byte[] preRow = null;
    int count = 0;
    boolean orderRight = true;
    bt = System.currentTimeMillis();
    while ((r = scanner.next()) != null) {
      // Bytes.compareTo orders keys byte by byte, so the expected order is lexicographic: key1,
      // key10 and key100 all come before key2. The strict less-than also treats a row returned
      // twice as an order error.
      if ((preRow == null) || (Bytes.compareTo(preRow, r.getRow()) < 0)) {
        preRow = r.getRow();
        count++;
      } else {
        orderRight = false;
        errMsg = "Wrong scan order, preRow : " + Bytes.toString(preRow) + ", currentRow : "
            + Bytes.toString(r.getRow());
        break;
      }
    }
    scanner.close();
    et = System.currentTimeMillis();
    report = report + " Scan time " + (et - bt) + " ms.";
    // The reversed pass runs only when the forward pass kept its order and returned exactly num
    // rows; otherwise errMsg already describes the first failure.
    if (orderRight) {
      if (count == num) {
        // The same Scan object is reused, now reversed, so rows come from the last key toward the
        // first and each key must compare strictly greater than the one after it.
        s.setReversed(true);
        scanner = table.getScanner(s);
        count = 0;
        bt = System.currentTimeMillis();
        preRow = null;
        while ((r = scanner.next()) != null) {
          if ((preRow == null) || (Bytes.compareTo(preRow, r.getRow()) > 0)) {
            preRow = r.getRow();
            count++;
          } else {
            orderRight = false;
            errMsg = "Wrong reversed scan order, preRow : " + Bytes.toString(preRow) + ", currentRow : "
                + Bytes.toString(r.getRow());
            break;
          }
        }
        scanner.close();
        et = System.currentTimeMillis();
        if (orderRight) {
          if (count == num) {
            isSucc = true;
            // The reversed scan time is added to report only when the whole test succeeds.
            report = report + " Reversed scan time " + (et - bt) + " ms.";
          } else {
            errMsg = "Wrong reversed scan back result num, expect " + num + ", get : " + count;
          }
        }
      } else {
        errMsg = "Wrong scan back result num, expect " + num + ", get : " + count;
      }
    }
    table.close();
  }

  @Override
  public boolean isSucc() {
    return isSucc;
  }

  @Override
  public String generateReport() {
    return report;
  }

  @Override
  public String generateErrorMsg() {
    return errMsg;
  }

}
