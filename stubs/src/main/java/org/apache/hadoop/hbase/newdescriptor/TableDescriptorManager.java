/*
 * The second constructor reads the master's descriptor, decodes every table and family value into
 * sorted UTF-8 string maps, and checks each master family against the stored one by equals, so
 * families found only in the stored descriptor go unreported; the empty constructor leaves the
 * name null.
 */
package org.apache.hadoop.hbase.newdescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.FSTableDescriptors;
import org.apache.hadoop.hbase.util.FSUtils;

/**
 * Stand-in for the host's table-descriptor manager: the table's name and its descriptor as the
 * master has it (the table's values and each family's values), and per family whether the
 * descriptor stored with the table's files agrees with the master's. Jackson writes and reads it
 * through its getters and setters.
 */
public class TableDescriptorManager {
  private String tableName;
  private Map<String, String> tableValues = new TreeMap<String, String>();
  private Map<String, Map<String, String>> familyValues =
      new TreeMap<String, Map<String, String>>();
  private List<UpdateVerifyResult> verifyResults = new ArrayList<UpdateVerifyResult>();

  public TableDescriptorManager() {
  }

  public TableDescriptorManager(TableName name, Configuration conf) throws IOException {
    HBaseAdmin admin = new HBaseAdmin(conf);
    HTableDescriptor master;
    try {
      master = admin.getTableDescriptor(name);
    } finally {
      admin.close();
    }
    tableName = name.getNameAsString();
    tableValues = strings(master.getValues());
    Path tableDir = FSUtils.getTableDir(FSUtils.getRootDir(conf), name);
    HTableDescriptor stored = FSTableDescriptors.getTableDescriptorFromFs(
        tableDir.getFileSystem(conf), tableDir);
    for (HColumnDescriptor family : master.getColumnFamilies()) {
      familyValues.put(family.getNameAsString(), strings(family.getValues()));
      HColumnDescriptor other = stored.getFamily(family.getName());
      if (other == null) {
        verifyResults.add(new UpdateVerifyResult(false, "family " + family.getNameAsString()
            + " is missing from the descriptor stored with the table's files"));
      } else {
        boolean same = family.equals(other);
        verifyResults.add(new UpdateVerifyResult(same, "family " + family.getNameAsString()
            + (same ? " agrees with" : " differs from")
            + " the descriptor stored with the table's files"));
      }
    }
  }

  private static Map<String, String> strings(Map<ImmutableBytesWritable, ImmutableBytesWritable> values) {
    Map<String, String> m = new TreeMap<String, String>();
    for (Map.Entry<ImmutableBytesWritable, ImmutableBytesWritable> e : values.entrySet()) {
      m.put(Bytes.toString(e.getKey().get()), Bytes.toString(e.getValue().get()));
    }
    return m;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public Map<String, String> getTableValues() {
    return tableValues;
  }

  public void setTableValues(Map<String, String> tableValues) {
    this.tableValues = tableValues;
  }

  public Map<String, Map<String, String>> getFamilyValues() {
    return familyValues;
  }

  public void setFamilyValues(Map<String, Map<String, String>> familyValues) {
    this.familyValues = familyValues;
  }

  public List<UpdateVerifyResult> getVerifyResults() {
    return verifyResults;
  }

  public void setVerifyResults(List<UpdateVerifyResult> verifyResults) {
    this.verifyResults = verifyResults;
  }
}
