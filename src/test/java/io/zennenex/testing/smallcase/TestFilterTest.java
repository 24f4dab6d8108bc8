package io.zennenex.testing.smallcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.zennenex.testing.MiniCluster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.expr.ExprFactory;
import org.apache.hadoop.hbase.expr.ExprInterface;
import org.apache.hadoop.hbase.expr.result.BytesRangeResult;
import org.apache.hadoop.hbase.filter.ExprFilter;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

import com.google.protobuf.ByteString;

public class TestFilterTest {
  static final byte[] F = Bytes.toBytes("f");
  static final byte[] C = Bytes.toBytes("c");

  @Test
  public void rangeAndInFiltersSucceed() throws Exception {
    String summary = MiniCluster.runCases(TestFilter.class.getName());
    assertTrue(summary, summary.contains("========Succ test num : 1========"));
  }

  private static List<String> scan(HTable table, String lower, boolean includeLower,
      String upper, boolean includeUpper, int offset) throws Exception {
    HyperbaseProtos.Result.BytesRange range = HyperbaseProtos.Result.BytesRange.newBuilder()
        .setLowerBound(ByteString.copyFromUtf8(lower)).setIncludeLowerBound(includeLower)
        .setUpperBound(ByteString.copyFromUtf8(upper)).setIncludeUpperBound(includeUpper)
        .setOffset(offset).build();
    List<ExprInterface> ranges = new ArrayList<ExprInterface>();
    ranges.add(ExprFactory.createConstExpr(BytesRangeResult.getInstance(range)));
    Scan s = new Scan();
    s.setFilter(new ExprFilter(ExprFactory.createMultiBytesRangeExpr(
        ExprFactory.createVariableExpr(F, C), ranges)));
    List<String> rows = new ArrayList<String>();
    for (Result r : table.getScanner(s)) {
      rows.add(Bytes.toString(r.getRow()));
    }
    return rows;
  }

  @Test
  public void exclusiveBoundsAndOffsets() throws Exception {
    Configuration conf = MiniCluster.start();
    MiniCluster.createTable("exprRanges", new HColumnDescriptor(F));
    HTable table = new HTable(conf, "exprRanges");
    String[] values = { "ab1", "ab2", "ac1", "ad", "b" };
    for (String v : values) {
      table.put(new Put(Bytes.toBytes("row-" + v)).add(F, C, Bytes.toBytes(v)));
    }
    table.put(new Put(Bytes.toBytes("row-none")).add(F, Bytes.toBytes("other"), Bytes.toBytes("ab1")));
    assertEquals(Arrays.asList("row-ac1"), scan(table, "ab", false, "ac", true, 0));
    assertEquals(Arrays.asList("row-ab1", "row-ab2", "row-ac1"), scan(table, "ab", true, "ad", false, 0));
    assertEquals(Arrays.asList("row-ab1", "row-ab2"), scan(table, "b", true, "b", true, 1));
    assertEquals(Arrays.asList("row-ab1", "row-ac1"), scan(table, "1", true, "1", true, 2));
    table.close();
  }
}
