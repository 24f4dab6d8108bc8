/*
 * Adds a local index to the inherited table as an extra family "if" whose descriptor carries the
 * serialized combined index definition. It then rebuilds that index and counts the rows that hold
 * cells in the family, and it succeeds when that count equals the inherited num. The schema change
 * is made while the table is disabled, and the rebuild runs only after the table is enabled again.
 * teardown only closes admin.
 */
package io.zennenex.testing.smallcase;

import java.io.IOException;

import org.apache.hadoop.hbase.HColumnDescriptor;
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

public class TestRebuildLocalIndex extends TestInsert {

  GlobalIndexAdmin indexAdmin = null;
  String indexName = "index" + System.currentTimeMillis();
  String msg = null;
  String UP_COMBINE_INDEX = CombineIndex.class.getName() + "|INDEXED=" + "f" + ":" + "c" + ":10"
      + "|rowKey:rowKey:7,DCOP=true,UPDATE=true";

  @Override
  public void run() throws IOException {
    // create table
    super.run();
    isSucc = false;
    // make table unavailable
    TableName tableName = TableName.valueOf(namespace, this.tableName);
    admin.disableTable(tableName);
    // add local index
    SecondaryIndex index = SecondaryIndexUtil.createSecondaryIndexFromPattern(UP_COMBINE_INDEX);
    HColumnDescriptor indexColumn = new HColumnDescriptor("if");
    // The index definition travels with the new family as protobuf bytes under the LOCAL_INDEX key
    // rather than through a separate index-admin call.
    indexColumn.setValue(SecondaryIndexUtil.LOCAL_INDEX, index.toPb().toByteArray());
    admin.addColumn(tableName, indexColumn);
    // make table available
    admin.enableTable(tableName);
    // rebuild local index
    indexAdmin = new GlobalIndexAdmin(conf);
    long bt = System.currentTimeMillis();
    indexAdmin.rebuildLocalIndex(TableName.valueOf(namespace, this.tableName).toBytes(), Bytes.toBytes("if"));
    // get result and validate
    HTable table = new HTable(conf, TableName.valueOf(namespace, this.tableName));
    Scan s = new Scan();
    // Only rows holding cells in the "if" family are returned, so the count reflects what the
    // rebuild wrote there rather than the data rows alone.
    s.addFamily(Bytes.toBytes("if"));
    ResultScanner scanner = table.getScanner(s);
    Result r = null;
    int count = 0;
    while ((r = scanner.next()) != null) {
      count++;
    }
    scanner.close();
    table.close();
    long et = System.currentTimeMillis();
    isSucc = (count == num);
    report = "cost time : " + (et - bt) + " ms.";
  }

  @Override
  public void teardown() throws IOException {
    if (admin != null) {
      admin.close();
    }
  }

}
