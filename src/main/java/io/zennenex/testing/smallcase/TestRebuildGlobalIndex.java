/*
 * After the inherited run, registers a combined global index on column f:c of the inherited table
 * and rebuilds it. It then counts every row of the index table and succeeds when the count equals
 * the inherited num. report holds only the time taken by the index add, the rebuild and the count
 * scan. teardown here closes admin without dropping anything.
 */
package io.zennenex.testing.smallcase;

import java.io.IOException;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.secondaryindex.GlobalIndexAdmin;
import org.apache.hadoop.hbase.secondaryindex.indexbuilder.CombineIndex;
import org.apache.hadoop.hbase.secondaryindex.indexbuilder.SecondaryIndex;
import org.apache.hadoop.hbase.secondaryindex.indexbuilder.SecondaryIndexUtil;
import org.apache.hadoop.hbase.util.Bytes;

public class TestRebuildGlobalIndex extends TestInsert {

  GlobalIndexAdmin indexAdmin = null;
  String indexName = "index" + System.currentTimeMillis();
  String msg = null;
  String UP_COMBINE_INDEX = CombineIndex.class.getName() + "|INDEXED=" + "f" + ":" + "c" + ":10"
            + "|rowKey:rowKey:7,DCOP=true,UPDATE=true";

  @Override
  public void run() throws IOException {
    super.run();
    // Clears any success set by the parent, so only the index row count below decides the outcome.
    isSucc = false;
    indexAdmin = new GlobalIndexAdmin(conf);
    long bt = System.currentTimeMillis();
    SecondaryIndex index = SecondaryIndexUtil.createSecondaryIndexFromPattern(UP_COMBINE_INDEX);
    indexAdmin.addGlobalIndex(TableName.valueOf(namespace, tableName).toBytes(), index, Bytes.toBytes(indexName));
    indexAdmin.rebuildIndex(TableName.valueOf(namespace, tableName).toBytes(), Bytes.toBytes(indexName));
    // SecondaryIndexUtil derives the index table name from the data table name and the index name,
    // so it must get the same two values that were used to add and rebuild the index.
    HTable indexTable = new HTable(conf, TableName.valueOf(SecondaryIndexUtil.getIndexTableName(
        TableName.valueOf(namespace, tableName).toBytes(), Bytes.toBytes(indexName))));
    ResultScanner scanner = indexTable.getScanner(new Scan());
    Result r = null;
    int count = 0;
    while ((r = scanner.next()) != null) {
      count++;
    }
    scanner.close();
    indexTable.close();
    long et = System.currentTimeMillis();
    isSucc = count == num;
    report = "cost time : " + (et - bt) + " ms.";
  }

  @Override
  public void teardown() throws IOException {
    if (admin != null) {
      admin.close();
    }
  }

}
