package org.apache.hadoop.hbase.secondaryindex;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.secondaryindex.indexbuilder.SecondaryIndex;
import org.apache.hadoop.hbase.secondaryindex.indexbuilder.SecondaryIndexUtil;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Stand-in for the host's index admin. A global index is an index table named by
 * SecondaryIndexUtil.getIndexTableName, one row per data row that holds the indexed columns,
 * keyed by the index key, holding the data row key; its definition is kept as a value of the data
 * table's descriptor. A local index keeps one entry per row in the row itself, in the family that
 * holds the definition (see LocalIndexObserver).
 */
public class GlobalIndexAdmin {
  /** Descriptor value of a global index's definition, followed by the index name. */
  public static final String GLOBAL_INDEX = "GLOBAL_INDEX:";
  /** Descriptor value of a themis global index's definition, kept by Transaction.commit(). */
  public static final String THEMIS_GLOBAL_INDEX = "THEMIS_GLOBAL_INDEX:";

  private final Configuration conf;
  private final HBaseAdmin admin;

  public GlobalIndexAdmin(Configuration conf) throws IOException {
    this.conf = conf;
    this.admin = new HBaseAdmin(conf);
  }

  public void addGlobalIndex(byte[] table, SecondaryIndex index, byte[] indexName)
      throws IOException {
    createIndexTable(table, indexName, new HColumnDescriptor(SecondaryIndexUtil.HYPERBASE_INDEX_FAMILY));
    setDefinition(table, GLOBAL_INDEX, indexName, index.toPb().toByteArray());
  }

  /**
   * The index table's family is THEMIS_ENABLE and keeps deleted cells, so a transaction still
   * reads the index rows that a later commit deleted.
   */
  public void addThemisGlobalIndex(byte[] table, SecondaryIndex index, byte[] indexName)
      throws IOException {
    HColumnDescriptor family = new HColumnDescriptor(SecondaryIndexUtil.HYPERBASE_INDEX_FAMILY);
    family.setValue("THEMIS_ENABLE", "true");
    family.setKeepDeletedCells(true);
    createIndexTable(table, indexName, family);
    setDefinition(table, THEMIS_GLOBAL_INDEX, indexName, index.toPb().toByteArray());
  }

  public void dropThemisGlobalIndex(byte[] table, byte[] indexName) throws IOException {
    TableName indexTable = TableName.valueOf(SecondaryIndexUtil.getIndexTableName(table, indexName));
    admin.disableTable(indexTable);
    admin.deleteTable(indexTable);
    setDefinition(table, THEMIS_GLOBAL_INDEX, indexName, null);
  }

  /** Writes the index rows of every data row that holds the indexed columns. */
  public void rebuildIndex(byte[] table, byte[] indexName) throws IOException {
    HTableDescriptor desc = admin.getTableDescriptor(TableName.valueOf(table));
    SecondaryIndex index = SecondaryIndexUtil.parseFrom(desc.getValue(Bytes.add(
        Bytes.toBytes(GLOBAL_INDEX), indexName)));
    HTable dataTable = new HTable(conf, table);
    HTable indexTable = new HTable(conf, SecondaryIndexUtil.getIndexTableName(table, indexName));
    indexTable.setAutoFlush(false, true);
    ResultScanner scanner = scanIndexed(dataTable, index);
    for (Result r : scanner) {
      byte[] key = index.getIndexKey(r.getRow(), r.listCells());
      if (key != null) {
        indexTable.put(new Put(key).add(SecondaryIndexUtil.HYPERBASE_INDEX_FAMILY,
            SecondaryIndexUtil.HYPERBASE_INDEX_QUALIFIER, r.getRow()));
      }
    }
    scanner.close();
    dataTable.close();
    indexTable.close();
  }

  /** Writes the local index entry of every row that holds the indexed columns. */
  public void rebuildLocalIndex(byte[] table, byte[] family) throws IOException {
    HTableDescriptor desc = admin.getTableDescriptor(TableName.valueOf(table));
    SecondaryIndex index = SecondaryIndexUtil.parseFrom(desc.getFamily(family).getValue(
        SecondaryIndexUtil.LOCAL_INDEX));
    HTable dataTable = new HTable(conf, table);
    dataTable.setAutoFlush(false, true);
    ResultScanner scanner = scanIndexed(dataTable, index);
    for (Result r : scanner) {
      byte[] key = index.getIndexKey(r.getRow(), r.listCells());
      if (key != null) {
        dataTable.put(new Put(r.getRow()).add(family, SecondaryIndexUtil.HYPERBASE_INDEX_QUALIFIER,
            key));
      }
    }
    scanner.close();
    dataTable.close();
  }

  public void close() throws IOException {
    admin.close();
  }

  /** The indexes of a table whose descriptor values start with prefix, keyed by index name. */
  public static Map<byte[], SecondaryIndex> getIndexes(HTableDescriptor desc, String prefix) {
    Map<byte[], SecondaryIndex> indexes = new TreeMap<byte[], SecondaryIndex>(
        Bytes.BYTES_COMPARATOR);
    for (Map.Entry<ImmutableBytesWritable, ImmutableBytesWritable> e : desc.getValues().entrySet()) {
      String key = Bytes.toString(e.getKey().get());
      if (key.startsWith(prefix)) {
        indexes.put(Bytes.toBytes(key.substring(prefix.length())),
            SecondaryIndexUtil.parseFrom(e.getValue().get()));
      }
    }
    return indexes;
  }

  void createIndexTable(byte[] table, byte[] indexName, HColumnDescriptor family)
      throws IOException {
    HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(
        SecondaryIndexUtil.getIndexTableName(table, indexName)));
    desc.addFamily(family);
    admin.createTable(desc);
  }

  /** Keeps (or, with a null definition, removes) an index definition on the data table. */
  void setDefinition(byte[] table, String prefix, byte[] indexName, byte[] definition)
      throws IOException {
    TableName name = TableName.valueOf(table);
    HTableDescriptor desc = admin.getTableDescriptor(name);
    byte[] key = Bytes.add(Bytes.toBytes(prefix), indexName);
    if (definition == null) {
      desc.remove(key);
    } else {
      desc.setValue(key, definition);
    }
    boolean enabled = admin.isTableEnabled(name);
    if (enabled) {
      admin.disableTable(name);
    }
    admin.modifyTable(name, desc);
    if (enabled) {
      admin.enableTable(name);
    }
  }

  private static ResultScanner scanIndexed(HTable dataTable, SecondaryIndex index)
      throws IOException {
    Scan s = new Scan();
    for (byte[][] column : index.getIndexedColumns()) {
      s.addColumn(column[0], column[1]);
    }
    s.setCaching(1000);
    return dataTable.getScanner(s);
  }
}
