/*
 * Smoke test that creates a namespace and a one-family table in run and sets isSucc only after
 * createTable returns. startup must run first to build the admin client. teardown removes the
 * table and namespace only when isSucc is true, so a run that threw leaves behind whatever it had
 * created. TestInsert and TestFilter extend this class and reuse its run, fields and teardown.
 */
package io.zennenex.testing.smallcase;

import io.zennenex.testing.framework.Test;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.util.Bytes;

public class TestCreateTable implements Test {

  HBaseAdmin admin = null;
  Configuration conf = null;
  final String namespace = "TestNameSpace" + System.currentTimeMillis();
  final String tableName = "TestCreateTable" + System.currentTimeMillis();
  final String family = "f";
  boolean isSucc = false;

  @Override
  public void startup() throws MasterNotRunningException, ZooKeeperConnectionException, IOException {
    conf = HBaseConfiguration.create();
    this.admin = new HBaseAdmin(conf);
  }

  @Override
  public void teardown() throws IOException {
    // Subclasses set isSucc back to false while they work, so a failed insert or scan also skips
    // this cleanup.
    if (isSucc) {
      admin.disableTable(TableName.valueOf(namespace, tableName));
      admin.deleteTable(TableName.valueOf(namespace, tableName));
      admin.deleteNamespace(namespace);
    }
    if (admin != null) {
      admin.close();
    }
  }

  @Override
  public void run() throws IOException {
    NamespaceDescriptor ndesc = NamespaceDescriptor.create(namespace).build();
    admin.createNamespace(ndesc);
    HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(
        Bytes.toBytes(namespace), Bytes.toBytes(tableName)));
    HColumnDescriptor f = new HColumnDescriptor(family);
    desc.addFamily(f);
    admin.createTable(desc);
    isSucc = true;
  }

  @Override
  public boolean isSucc() {
    return isSucc;
  }

  @Override
  public String generateReport() {
    return "IsSucc : " + isSucc + ", namespace : " +
        namespace + ", tableName : " + tableName;
  }

  @Override
  public String generateErrorMsg() {
    return null;
  }
}
