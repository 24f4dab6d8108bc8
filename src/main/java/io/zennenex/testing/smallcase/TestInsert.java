/*
 * Extends the create-table test: once the table exists, run writes num rows to f:c through a
 * buffered client and records the time of the whole load in report. isSucc is cleared first and
 * set again only after the flush, so a write failure both fails the test and skips the inherited
 * cleanup.
 */
package io.zennenex.testing.smallcase;

import java.io.IOException;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;

public class TestInsert extends TestCreateTable {

  final String qualifier = "c";
  String report = null;
  int num = 100000;

  @Override
  public void run() throws IOException {
    super.run();
    isSucc = false;
    long bt = System.currentTimeMillis();
    HTable table = new HTable(conf, TableName.valueOf(namespace, tableName));
    // Puts stay in the client write buffer until it fills or flushCommits runs; the second
    // argument clears the buffer if a flush fails.
    table.setAutoFlush(false, true);
    for (int i = 0; i < num; i++) {
      Put p = new Put(Bytes.toBytes("key" + i));
      p.add(Bytes.toBytes("f"), Bytes.toBytes("c"), Bytes.toBytes("value" + i));
      table.put(p);
    }
    table.flushCommits();
    table.close();
    long et = System.currentTimeMillis();
    report = "IsSucc : " + true + " , insert num : " + num + " ," +
        "namespace : " + namespace + ", tableName : " + tableName +  ", cost time : " + (et - bt) + " ms.";
    isSucc = true;
  }

  @Override
  public String generateReport() {
    return report;
  }
}
