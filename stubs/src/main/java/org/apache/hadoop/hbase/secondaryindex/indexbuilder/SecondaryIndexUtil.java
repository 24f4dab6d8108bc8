package org.apache.hadoop.hbase.secondaryindex.indexbuilder;

import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Stand-in for the host's index utilities: index definitions from patterns, index table names,
 * and the names under which index entries are stored.
 */
public class SecondaryIndexUtil {
  /** The family value that holds a local index's definition. */
  public static final byte[] LOCAL_INDEX = Bytes.toBytes("LOCAL_INDEX");
  /** The family of an index table's rows. */
  public static final byte[] HYPERBASE_INDEX_FAMILY = Bytes.toBytes("if");
  /** The qualifier of an index entry: in an index table it holds the data row key, in a local
   *  index family the index key. */
  public static final byte[] HYPERBASE_INDEX_QUALIFIER = Bytes.toBytes("iq");

  /** The pattern's first part names the index class, which takes the rest apart. */
  public static SecondaryIndex createSecondaryIndexFromPattern(String pattern) {
    String className = pattern.split(",")[0].split("\\|")[0];
    try {
      SecondaryIndex index = (SecondaryIndex) Class.forName(className).newInstance();
      index.init(pattern);
      return index;
    } catch (Exception e) {
      throw new IllegalArgumentException("Bad secondary index pattern " + pattern, e);
    }
  }

  /** The definition stored by toPb().toByteArray(). */
  public static SecondaryIndex parseFrom(byte[] bytes) {
    return createSecondaryIndexFromPattern(HyperbaseProtos.SecondaryIndex.parseFrom(bytes)
        .getPattern());
  }

  /** table + "_" + index; a namespace in table ("ns:t") stays in front. */
  public static byte[] getIndexTableName(byte[] table, byte[] index) {
    return Bytes.add(table, Bytes.toBytes("_"), index);
  }
}
