/*
 * Creates table describeMe through HBaseAdmin with family a at default settings and family b with
 * a 1024-byte block size. It then checks that TestDescribeTable prints the table as JSON and
 * reports that each family matches the descriptor stored with the table's files. A second call
 * must fail with a TableNotFoundException that names the missing table.
 */
package io.zennenex.PerfTuning.read.fromapi;

import static org.junit.Assert.assertTrue;

import io.zennenex.testing.MiniCluster;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.junit.Test;

public class TestDescribeTableTest {

  @Test
  public void describesEachFamilyAndRefusesAMissingTable() throws Exception {
    Configuration conf = MiniCluster.start();
    HBaseAdmin admin = new HBaseAdmin(conf);
    HTableDescriptor desc = new HTableDescriptor(TableName.valueOf("describeMe"));
    desc.addFamily(new HColumnDescriptor("a"));
    desc.addFamily(new HColumnDescriptor("b").setBlocksize(1024));
    admin.createTable(desc);
    admin.close();
    String out = MiniCluster.outputOf(() -> TestDescribeTable.main(new String[] { "describeMe" }));
    assertTrue(out, out.contains("\"tableName\":\"describeMe\""));
    // This substring fixes both the key order, BLOCKCACHE before BLOCKSIZE, and the practice of
    // printing values as quoted strings.
    assertTrue(out, out.contains("\"b\":{\"BLOCKCACHE\":\"true\",\"BLOCKSIZE\":\"1024\""));
    assertTrue(out, out.contains("true family a agrees with the descriptor stored with the table's files"));
    assertTrue(out, out.contains("true family b agrees with"));
    try {
      TestDescribeTable.main(new String[] { "noSuchTable" });
      // This line is reached only if main returned normally. The AssertionError it raises is not a
      // TableNotFoundException, so the catch below does not swallow it.
      assertTrue("a missing table should throw", false);
    } catch (TableNotFoundException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("noSuchTable"));
    }
  }
}
