package org.apache.hadoop.hbase.fulltextindex.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.sort.SortBuilder;

/**
 * Stand-in for the host's fulltext-indexed table, with no search engine behind it: it scans the
 * table with the Scan and keeps the rows that match the query, evaluating the query's JSON itself
 * (term, wildcard, bool with must and should, range with an upper bound), then sorts them in
 * ascending order of the first sort builder's field. Fields are "family:qualifier"; a qualifier
 * ending in "#b" holds a binary number (8 bytes a long, 4 an int) and compares as a number, others
 * hold UTF-8 text.
 */
public class FulltextIndexHTable {
  private final Configuration conf;
  private final byte[] tableName;
  private final ObjectMapper mapper = new ObjectMapper();

  public FulltextIndexHTable(Configuration conf, byte[] tableName) {
    this.conf = conf;
    this.tableName = tableName;
  }

  public ResultScanner getScanner(Scan scan, QueryBuilder query, List<SortBuilder> sorts)
      throws IOException {
    JsonNode q = mapper.readTree(query.toString());
    List<Result> rows = new ArrayList<Result>();
    HTable table = new HTable(conf, tableName);
    try {
      ResultScanner scanner = table.getScanner(scan);
      Result r;
      while ((r = scanner.next()) != null) {
        if (matches(q, r)) {
          rows.add(r);
        }
      }
      scanner.close();
    } finally {
      table.close();
    }
    XContentBuilder b = XContentFactory.jsonBuilder().startObject();
    sorts.get(0).toXContent(b, ToXContent.EMPTY_PARAMS);
    final String field = mapper.readTree(b.endObject().string()).getFieldNames().next();
    Collections.sort(rows, new Comparator<Result>() {
      public int compare(Result a, Result b) {
        Comparable<Object> x = value(field, a);
        Comparable<Object> y = value(field, b);
        if (x == null || y == null) {
          return x == y ? 0 : x == null ? 1 : -1;
        }
        return x.compareTo(y);
      }
    });
    final Iterator<Result> it = rows.iterator();
    return new ResultScanner() {
      public Result next() {
        return it.hasNext() ? it.next() : null;
      }

      public Result[] next(int n) {
        List<Result> some = new ArrayList<Result>();
        while (some.size() < n && it.hasNext()) {
          some.add(it.next());
        }
        return some.toArray(new Result[some.size()]);
      }

      public void close() {
      }

      public Iterator<Result> iterator() {
        return it;
      }
    };
  }

  /** Whether the row matches one query object. */
  boolean matches(JsonNode query, Result row) {
    String type = query.getFieldNames().next();
    JsonNode body = query.get(type);
    if (type.equals("bool")) {
      for (JsonNode clause : clauses(body.get("must"))) {
        if (!matches(clause, row)) {
          return false;
        }
      }
      List<JsonNode> should = clauses(body.get("should"));
      if (body.get("must") != null || should.isEmpty()) {
        return true;
      }
      for (JsonNode clause : should) {
        if (matches(clause, row)) {
          return true;
        }
      }
      return false;
    }
    String field = body.getFieldNames().next();
    Comparable<Object> value = value(field, row);
    if (value == null) {
      return false;
    }
    JsonNode arg = body.get(field);
    if (type.equals("term")) {
      return value.compareTo(constant(field, arg)) == 0;
    } else if (type.equals("wildcard")) {
      String regex = "\\Q" + arg.getValueAsText().replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q") + "\\E";
      return Pattern.matches(regex, value.toString());
    } else if (type.equals("range")) {
      int c = value.compareTo(constant(field, arg.get("to")));
      return c < 0 || (c == 0 && arg.path("include_upper").getValueAsBoolean(true));
    }
    throw new IllegalArgumentException("Unsupported query " + type);
  }

  /** A clause list: one object or an array of them. */
  private static List<JsonNode> clauses(JsonNode node) {
    List<JsonNode> list = new ArrayList<JsonNode>();
    if (node != null) {
      if (node.isArray()) {
        for (JsonNode n : node) {
          list.add(n);
        }
      } else {
        list.add(node);
      }
    }
    return list;
  }

  private static boolean isNumber(String field) {
    return field.endsWith("#b");
  }

  @SuppressWarnings("unchecked")
  private static Comparable<Object> constant(String field, JsonNode arg) {
    return (Comparable<Object>) (Object) (isNumber(field) ? Long.valueOf(arg.getValueAsText())
        : arg.getValueAsText());
  }

  /** The row's value of a field, a Long for a binary number and a String otherwise. */
  @SuppressWarnings("unchecked")
  private static Comparable<Object> value(String field, Result row) {
    int colon = field.indexOf(':');
    byte[] v = row.getValue(Bytes.toBytes(field.substring(0, colon)),
        Bytes.toBytes(field.substring(colon + 1)));
    if (v == null) {
      return null;
    }
    if (isNumber(field)) {
      return (Comparable<Object>) (Object) Long.valueOf(v.length == 8 ? Bytes.toLong(v)
          : Bytes.toInt(v));
    }
    return (Comparable<Object>) (Object) Bytes.toString(v);
  }
}
