package io.zennenex.testing.secondaryindex.localindex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.zennenex.testing.MiniCluster;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.secondaryindex.indexbuilder.SecondaryIndexUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class LocalIndexTest {

  @Test
  public void indexEntriesFollowTheirRowsThroughASplit() throws Exception {
    String summary = MiniCluster.runCases(TestLocalIndexLegal.class.getName());
    assertTrue(summary, summary.contains("========Succ test num : 1========"));
  }

  @Test
  public void rebuildsFillGlobalAndLocalIndexes() throws Exception {
    String summary = MiniCluster.runCases("io.zennenex.testing.smallcase.TestRebuildGlobalIndex;"
        + "io.zennenex.testing.smallcase.TestRebuildLocalIndex");
    assertTrue(summary, summary.contains("========Succ test num : 2========"));
  }

  @Test
  public void updateReplacesTheEntry() throws Exception {
    MiniCluster.start();
    TestLocalIndexBase base = new TestLocalIndexBase();
    base.initialize();
    HTable table = new HTable(base.getConf(), TableName.valueOf(base.getNamespace(),
        base.getTableName()));
    byte[] row = Bytes.toBytes("row1");
    table.put(new Put(row).add(base.getFamily(), base.getQualifier(), Bytes.toBytes("old")));
    table.put(new Put(row).add(base.getFamily(), base.getQualifier(), Bytes.toBytes("newer")));
    Result r = table.get(new Get(row).addFamily(base.getIndexFamily()));
    assertEquals(1, r.size());
    // f:q padded to 10 bytes, then the row key padded to 15.
    byte[] key = Bytes.add(Bytes.toBytes("newer"), new byte[5], Bytes.add(row, new byte[11]));
    assertArrayEquals(key, r.getValue(base.getIndexFamily(),
        SecondaryIndexUtil.HYPERBASE_INDEX_QUALIFIER));
    table.close();
    base.clear();
  }
}
