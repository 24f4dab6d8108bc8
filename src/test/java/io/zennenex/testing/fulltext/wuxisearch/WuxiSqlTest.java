/*
 * Loads the wuxi resource files into table wuxiSql with WuxiPutter once for the class. It records
 * each record's DT, indexed by its number from getGCXH, so the tests can build time arguments. It
 * then runs WuxiSql's numbered query functions. run(QueryBuilder) scans through the index table
 * sorted on f:y#b and joins the f:a value of each row it finds into one string, so a result such
 * as "651" lists records in sorted order.
 */
package io.zennenex.testing.fulltext.wuxisearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.zennenex.testing.MiniCluster;
import io.zennenex.testing.fulltext.wuxidata.RecordEntity;
import io.zennenex.testing.fulltext.wuxidata.WuxiPutter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WuxiSql's functions over the rows WuxiPutter writes from src/test/resources/wuxi: records 1 to 6
 * (field a), where 1, 2, 5 and 6 have plates LD528E8, LD528E9, LD528E8, LD528E8 on 2015-01-01 at
 * 10:00, 11:00, 11:30 and 12:15, 3 is LA13X6 on 01-02 and 4 is LP56729 on 01-03. DT ascending puts
 * later times first.
 */
public class WuxiSqlTest {
  static WuxiSql sql;
  /**
   * Seven slots so that the record numbers 1 to 6 index the array directly; slot 0 stays unused.
   */
  static long[] dt = new long[7];

  @BeforeClass
  public static void fill() throws Exception {
    Configuration conf = MiniCluster.start();
    MiniCluster.createTable("wuxiSql", new HColumnDescriptor("f"));
    String dir = WuxiSqlTest.class.getResource("/wuxi").getPath();
    WuxiPutter.main(new String[] { "wuxiSql", dir });
    for (String file : new String[] { "a.csv", "b.csv" }) {
      for (String line : Files.readAllLines(Paths.get(dir, file))) {
        RecordEntity record = new RecordEntity(line);
        dt[Integer.parseInt(record.getGCXH())] = record.getDT();
      }
    }
    sql = new WuxiSql(conf, "wuxiSql");
  }

  /** Field a of the rows the query finds, in the order of DT ascending, as main sorts them. */
  static String run(QueryBuilder qb) throws Exception {
    List<SortBuilder> sorts = new ArrayList<SortBuilder>();
    // y#b holds Long.MAX_VALUE minus the time, so sorting it ascending lists later records first.
    sorts.add(new FieldSortBuilder("f:y#b").order(SortOrder.ASC));
    ResultScanner scanner = sql.getIndexHTable().getScanner(new Scan(), qb, sorts);
    StringBuilder sb = new StringBuilder();
    for (Result r; (r = scanner.next()) != null;) {
      sb.append(Bytes.toString(r.getValue(Bytes.toBytes("f"), Bytes.toBytes("a"))));
    }
    scanner.close();
    return sb.toString();
  }

  static String run(String line) throws Exception {
    // The first token chooses the function and the remaining tokens are its arguments; tokens are
    // separated by single spaces.
    return run(sql.getQueryBuilder((Object[]) line.split(" ")));
  }

  @Test
  public void eachFunctionFindsItsRowsSortedByDt() throws Exception {
    // LD528E8 matches record 1 at 10:00, record 5 at 11:30 and record 6 at 12:15, and newest first
    // gives 6, 5, 1.
    assertEquals("651", run("1 LD528E8"));
    // The wildcard also matches LD528E9, record 2 at 11:00, which sorts between 5 and 1.
    assertEquals("6521", run("2 LD528E*"));
    // Record 4, dated 01-03, comes before record 3, dated 01-02.
    assertEquals("43", run("3 LA13X6 LP56729"));
    // Records 3 and 4 carry the value 370400100005 that this function is given.
    assertEquals("43", run("4 370400100005"));
    assertEquals("1", run("5 " + dt[1] + " LD528E8"));
    assertEquals("652", run("6 " + dt[2] + " LD52?E*"));
    assertEquals("51", run("7 2 " + dt[1] + " " + dt[5] + " LD528E8 LP56729"));
  }

  @Test
  public void mainPrintsRowsOrTheUsage() throws Exception {
    InputStream in = System.in;
    // The three input lines are a valid query, the unknown function 9, and function 1 with no
    // argument.
    System.setIn(new ByteArrayInputStream(("1 LP56729\n9 x\n1\n").getBytes("UTF-8")));
    try {
      String out = MiniCluster.outputOf(() -> WuxiSql.main(new String[] { "wuxiSql" }));
      // Result.toString begins with keyvalues=, so this finds record 4's row printed after the
      // "result" label.
      assertTrue(out, out.contains("result" + "keyvalues={370400100005|2015-01-03 08:00:00|2|LP56729|01|1/f:a/"));
      // Three pieces mean two usage messages, one for each of the two bad input lines.
      assertEquals(out, 3, out.split("All support functions : ").length);
    } finally {
      System.setIn(in);
    }
    // Function 5 given only its time argument, without a plate, returns null instead of a query.
    assertNull(sql.getQueryBuilder("5", "1"));
  }
}
