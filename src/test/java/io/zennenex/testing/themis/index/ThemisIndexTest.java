/*
 * Runs Themis secondary-index test cases through MiniCluster and checks the success summary that
 * runCases returns, along with the output text that MiniCluster.outputOf gives back. The first two
 * tests assert on lines of that output. The third test builds an indexed table inside a fresh
 * namespace and checks that CreateThemisTable's teardown removes that namespace.
 */
package io.zennenex.testing.themis.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.zennenex.testing.MiniCluster;
import io.zennenex.testing.smallcase.TestThemisSecondaryIndex;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.NamespaceNotFoundException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.secondaryindex.GlobalIndexAdmin;
import org.apache.hadoop.hbase.secondaryindex.indexbuilder.CombineIndex;
import org.apache.hadoop.hbase.secondaryindex.indexbuilder.SecondaryIndexUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class ThemisIndexTest {
  /**
   * Only the teardown test uses this pattern, passing it to
   * SecondaryIndexUtil.createSecondaryIndexFromPattern to build the index definition.
   */
  static final String PATTERN = CombineIndex.class.getName()
      + "|INDEXED=f:c:10|rowKey:rowKey:7,DCOP=true,UPDATE=true";

  @Test
  public void indexedEqualityScansFindTheValue() throws Exception {
    // A one-element array lets the lambda store runCases' return value, because a lambda can only
    // capture effectively final locals.
    final String[] summary = new String[1];
    String out = MiniCluster.outputOf(() -> summary[0] = MiniCluster.runCases(
        TestThemisSecondaryIndex.class.getName()));
    assertTrue(summary[0], summary[0].contains("========Succ test num : 1========"));
    // A split limit of -1 keeps trailing empty pieces, so pieces minus one counts the occurrences
    // of the whole line; exactly two are expected.
    assertEquals(out, 2, out.split("\nThread9_value999\n", -1).length - 1);
  }

  @Test
  public void indexCasesSucceed() throws Exception {
    HBaseAdmin admin = new HBaseAdmin(MiniCluster.start());
    // Counted before the cases run, so the later check can confirm they leave the namespace count
    // unchanged.
    int namespaces = admin.listNamespaceDescriptors().length;
    final String[] summary = new String[1];
    // The three case classes go to runCases as one ";"-joined string, matching the "Succ test num
    // : 3" check below.
    String out = MiniCluster.outputOf(() -> summary[0] = MiniCluster.runCases(
        TestThemisTableConsistent.class.getName() + ";"
        + TestThemisTableIndexConsistent.class.getName() + ";"
        + TestThemisTableIndexScanner.class.getName()));
    assertTrue(summary[0], summary[0].contains("========Succ test num : 3========"));
    assertTrue(out, out.contains("OK! 10\n"));
    // each case's teardown drops the namespace it made
    assertEquals(namespaces, admin.listNamespaceDescriptors().length);
    admin.close();
  }

  @Test
  public void createThemisTableTeardownDropsItsNamespace() throws Exception {
    MiniCluster.start();
    CreateThemisTable c = new CreateThemisTable();
    c.startup();
    // The test creates the namespace itself and puts a table with family f and a global index in
    // it, so teardown faces a non-empty namespace.
    c.admin.createNamespace(NamespaceDescriptor.create(c.namespace).build());
    byte[] table = Bytes.toBytes(c.namespace + ":" + c.tableQualifier);
    HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(table));
    desc.addFamily(new HColumnDescriptor("f"));
    c.admin.createTable(desc);
    GlobalIndexAdmin indexAdmin = new GlobalIndexAdmin(c.conf);
    indexAdmin.addThemisGlobalIndex(table, SecondaryIndexUtil.createSecondaryIndexFromPattern(
        PATTERN), Bytes.toBytes("index"));
    indexAdmin.close();
    // This is the call under test; the lookup below must fail afterwards.
    c.teardown();
    HBaseAdmin admin = new HBaseAdmin(c.conf);
    try {
      admin.getNamespaceDescriptor(c.namespace);
      // Reached only if the lookup returned, meaning the namespace survived teardown.
      fail("the namespace should be gone");
    } catch (NamespaceNotFoundException e) {
      // dropped
    }
    admin.close();
  }
}
