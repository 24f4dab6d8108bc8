/*
 * Runs the insert test's table creation and load, then checks two expression filters by scanning
 * the loaded table. getBytesRangeFilter builds a range test on column f:c from a constant
 * collection holding one BytesRange. getInFilter builds an IN test against three constant values.
 * Both wrap their expression in an ExprFilter set on a fresh Scan. Each test method walks the
 * scanner and stops at the first value that breaks its rule. It then compares the count with the
 * expected one and either appends timing to the inherited report or fills errMsg.
 */
package io.zennenex.testing.smallcase;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.expr.ExprFactory;
import org.apache.hadoop.hbase.expr.ExprInterface;
import org.apache.hadoop.hbase.expr.result.BytesRangeResult;
import org.apache.hadoop.hbase.expr.result.BytesResult;
import org.apache.hadoop.hbase.expr.result.CollectionResult;
import org.apache.hadoop.hbase.filter.ExprFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;

public class TestFilter extends TestInsert {
  String bytesRangeValue = "value2";
  String errMsg = null;

  String in001 = "value1";
  String in002 = "value2";
  String in003 = "value3";

  @Override
  public void run() throws IOException {
    // Creates the table and writes rows key0..key99999 with values value0..value99999 before any
    // scan.
    super.run();
    isSucc = true;
    HTable table = new HTable(conf, TableName.valueOf(namespace, tableName));
    Scan s = new Scan();
    s.setFilter(getBytesRangeFilter());
    // Because of the short-circuit &&, testInFilter is not run at all when the range test has
    // failed.
    isSucc = isSucc && testBytesRangeFilter(s, table);
    
    Scan s1 = new Scan();
    s1.setFilter(getInFilter());
    isSucc = isSucc && testInFilter(s1, table);
    
    table.close();
  }
  
  public boolean testBytesRangeFilter(Scan scan, HTable table) throws IOException {
    boolean isSucc = false;
    ResultScanner scanner = table.getScanner(scan);
    Result r = null;
    int count = 0;
    boolean prefixRight = true;
    long bt = System.currentTimeMillis();
    while ((r = scanner.next()) != null) {
      Cell c = r.getColumnLatestCell(Bytes.toBytes("f"), Bytes.toBytes("c"));
      String value = Bytes.toString(c.getValue());
      if (!value.startsWith(bytesRangeValue)) {
        errMsg = "Wrong scan with BytesRangeExpr's value " + value;
        prefixRight = false;
        break;
      }
      count++;
    }
    scanner.close();
    long et = System.currentTimeMillis();
    // 11111 is the number of loaded values that start with value2: value2 itself, value20..value29
    // (10), value200..value299 (100), value2000..value2999 (1000) and value20000..value29999
    // (10000), giving 1+10+100+1000+10000.
    if (prefixRight && 11111 == count) {
      isSucc = true;
      // report already holds the string TestInsert.run built, and each passing check appends to
      // it.
      report += "IsSucc : " + true + 
          ", namespace : " + namespace + 
          ", tableName : " + tableName +
          ", cost time : " + (et - bt) + " ms. ";
    } else {
      errMsg = errMsg + ". Wrong scan back result num, " +
          "expect " + 11111 + ", get : " + count;
    }
    return isSucc;
  }
  
  public boolean testInFilter(Scan scan, HTable table) throws IOException {
    Set<String> inValues = new HashSet<String>();
    inValues.add(in001);
    inValues.add(in002);
    inValues.add(in003);
    boolean isSucc = false;
    ResultScanner scanner = table.getScanner(scan);
    Result r = null;
    int count = 0;
    boolean valueRight = true;
    long bt = System.currentTimeMillis();
    while ((r = scanner.next()) != null) {
      Cell c = r.getColumnLatestCell(Bytes.toBytes("f"), Bytes.toBytes("c"));
      String value = Bytes.toString(c.getValue());
      if (!inValues.contains(value)) {
        errMsg = "Wrong scan with InExpr's value " + value;
        valueRight = false;
        break;
      }
      count++;
    }
    scanner.close();
    long et = System.currentTimeMillis();
    // Each of value1, value2 and value3 occurs in exactly one loaded row, so exactly three results
    // are expected.
    if (valueRight && inValues.size() == count) {
      isSucc = true;
      report += "IsSucc : " + true + 
          ", namespace : " + namespace + 
          ", tableName : " + tableName +
          ", cost time : " + (et - bt) + " ms. ";
    } else {
      errMsg = errMsg + ". Wrong scan back result num, " +
          "expect " + inValues.size() + ", get : " + count;
    }
    return isSucc;
  }
  
  @Override
  public String generateErrorMsg() {
    return errMsg;
  }
  
  public Filter getBytesRangeFilter () {
    ExprInterface varExpr = ExprFactory.createVariableExpr(
        Bytes.toBytes("f"), Bytes.toBytes("c"));
    List<ExprInterface> exprList = new ArrayList<ExprInterface>();
    Collection<org.apache.hadoop.hbase.expr.result.Result> colls1 = new ArrayList<org.apache.hadoop.hbase.expr.result.Result>();
    HyperbaseProtos.Result.BytesRange.Builder builder = 
        HyperbaseProtos.Result.BytesRange.newBuilder();
    // Lower and upper bound are both value2, both inclusive, with offset 0; testBytesRangeFilter
    // accepts any value with that prefix and expects 11111 rows.
    builder.setLowerBound(ByteString.copyFrom(Bytes.toBytes(bytesRangeValue)));
    builder.setIncludeLowerBound(true);
    builder.setUpperBound(ByteString.copyFrom(Bytes.toBytes(bytesRangeValue)));
    builder.setIncludeUpperBound(true);
    builder.setOffset(0);
    colls1.add(BytesRangeResult.getInstance(builder.build()));
    exprList.add(ExprFactory.createConstExpr(CollectionResult.getInstance(colls1)));

    ExprInterface funcExpr = ExprFactory.createMultiBytesRangeExpr(varExpr, exprList);
    return new ExprFilter(funcExpr);
   
  }
  
  public Filter getInFilter () {
    ExprInterface varExpr = ExprFactory.createVariableExpr(
        Bytes.toBytes("f"), Bytes.toBytes("c"));
    Collection<org.apache.hadoop.hbase.expr.result.Result> colls = new ArrayList<org.apache.hadoop.hbase.expr.result.Result>();
    colls.add(BytesResult
        .getInstance(Bytes.toBytes(in001)));
    colls.add(BytesResult
        .getInstance(Bytes.toBytes(in002)));
    colls.add(BytesResult
        .getInstance(Bytes.toBytes(in003)));
    org.apache.hadoop.hbase.expr.result.Result result = CollectionResult
        .getInstance(colls);
    ExprInterface valueExpr = ExprFactory.createConstExpr(result);
    ExprInterface funcExpr = ExprFactory.createInExpr(varExpr,
        valueExpr);
    return new ExprFilter(funcExpr);
  }
}
