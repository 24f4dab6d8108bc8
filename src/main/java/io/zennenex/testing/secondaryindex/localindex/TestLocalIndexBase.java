/*
 * Sets up and tears down an HBase namespace holding one table for local-index tests. The
 * constructor opens an admin client from the default configuration. createNameSpace must run
 * before createTable. clear disables and deletes the table, then deletes the namespace and closes
 * the admin. The table has a data family and a second family whose descriptor carries a serialized
 * local-index definition; test classes read names, families and the client through the getters.
 */
package io.zennenex.testing.secondaryindex.localindex;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.secondaryindex.indexbuilder.CombineIndex;
import org.apache.hadoop.hbase.secondaryindex.indexbuilder.SecondaryIndex;
import org.apache.hadoop.hbase.secondaryindex.indexbuilder.SecondaryIndexUtil;
import org.apache.hadoop.hbase.util.Bytes;

public class TestLocalIndexBase {
  public static final Log LOG = LogFactory.getLog(TestLocalIndexBase.class);

  private HBaseAdmin admin = null;
  private Configuration conf = null;

  /**
   * Both names end in the current time in milliseconds, read once for each name, so instances
   * built at different milliseconds never reuse a name.
   */
  private final String namespace = "TestNameSpace" + System.currentTimeMillis();
  private final String tableName = "TestCreateTable" + System.currentTimeMillis();
  private final byte[] family = Bytes.toBytes("f");
  private final byte[] indexFamily = Bytes.toBytes("if");
  private final byte[] qualifier = Bytes.toBytes("q");

  /**
   * Pattern string that SecondaryIndexUtil parses into the index definition attached to the index
   * family; it is public and static, so a change affects every table created afterwards.
   */
  public static String UP_COMBINE_INDEX =
      CombineIndex.class.getName() + "|INDEXED=f:q:10|rowKey:rowKey:15,DCOP=true,UPDATE=true";

  public TestLocalIndexBase() throws MasterNotRunningException, ZooKeeperConnectionException,
      IOException {
    conf = HBaseConfiguration.create();
    this.admin = new HBaseAdmin(conf);
  }

  /**
   * The namespace has to exist before a table can be created inside it, so the order of these two
   * calls matters.
   */
  public void initialize() throws IOException {
    createNameSpace();
    createTable();
  }

  public void createNameSpace() throws IOException {
    NamespaceDescriptor ndesc = NamespaceDescriptor.create(namespace).build();
    admin.createNamespace(ndesc);
  }

  public void createTable () throws IOException {
    // create table
    HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(
        Bytes.toBytes(namespace), Bytes.toBytes(tableName)));
    HColumnDescriptor f = new HColumnDescriptor(family);
    desc.addFamily(f);
    // create localIndex
    HColumnDescriptor indexF = new HColumnDescriptor(indexFamily);
    SecondaryIndex localIndex = SecondaryIndexUtil.createSecondaryIndexFromPattern(
        UP_COMBINE_INDEX);
    // The index definition is stored on the index family as the byte form of its protobuf, under
    // the LOCAL_INDEX key.
    indexF.setValue(SecondaryIndexUtil.LOCAL_INDEX, localIndex.toPb().toByteArray());
    desc.addFamily(indexF);
    admin.createTable(desc);
  }

  public void clear() throws IOException {
    // HBase will not delete an enabled table, and a namespace can only be deleted once it is
    // empty, hence disable, delete table, then delete namespace.
    admin.disableTable(TableName.valueOf(namespace, tableName));
    admin.deleteTable(TableName.valueOf(namespace, tableName));
    admin.deleteNamespace(namespace);
    if (admin != null) {
      admin.close();
    }
  }

  public String getNamespace() {
    return namespace;
  }

  public String getTableName() {
    return tableName;
  }

  public byte[] getFamily() {
    return family;
  }

  public byte[] getQualifier() {
    return qualifier;
  }

  public byte[] getIndexFamily() {
    return indexFamily;
  }

  public HBaseAdmin getAdmin() {
    return admin;
  }

  public Configuration getConf() {
    return conf;
  }
}
