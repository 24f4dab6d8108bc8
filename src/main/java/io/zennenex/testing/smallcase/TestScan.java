/*
 * Forward-scan counterpart of the reversed test: after the inherited insert step it scans the full
 * table. Each row key must be strictly greater, byte by byte, than the one before it, and exactly
 * num rows must come back. The first out-of-order pair or a count mismatch is written to errMsg,
 * while report and isSucc are set only when both checks pass.
 */
package io.zennenex.testing.smallcase;

import java.io.IOException;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

public class TestScan extends TestInsert {

  String errMsg = null;

  @Override
  public void run() throws IOException {
    // insert data
    super.run();
    isSucc = false;
    Scan s = new Scan();
    HTable table = new HTable(conf, TableName.valueOf(namespace, tableName));
    ResultScanner scanner = table.getScanner(s);
    Result r = null;
    int count = 0;
    long bt = System.currentTimeMillis();
    byte[] preRow = null;
    boolean orderRight = true;
    while ((r = scanner.next()) != null) {
      // Equal keys fail too, so a row returned twice counts as an order error, and checking stops
      // at the first bad pair.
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
    table.close();
    long et = System.currentTimeMillis();
    if (orderRight) {
      if (count == num) {
        isSucc = true;
        report = "IsSucc : true, namespace : " + namespace + ", tableName : " + tableName + ", cost time : "
            + (et - bt) + " ms.";
      } else {
        errMsg = "Wrong scan back result num, expect " + num + ", get : " + count;
      }
    }
  }

  @Override
  public String generateErrorMsg() {
    return errMsg;
  }

}
