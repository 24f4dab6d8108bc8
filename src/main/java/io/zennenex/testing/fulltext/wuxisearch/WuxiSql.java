/*
 * Reads query lines from standard input and runs each one as a full-text search against one HBase
 * table, printing the matching rows to standard error. The first space-separated token of a line
 * is a function id that picks one of seven query builders from a static map. The chosen builder
 * turns the remaining tokens into an Elasticsearch QueryBuilder over the HPHM, KKBH and DT fields.
 * main sends that query to the FulltextIndexHTable scanner, sorted ascending on DT. Wrong or
 * missing input prints the usage text of every function instead of running a query.
 */
package io.zennenex.testing.fulltext.wuxisearch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.fulltextindex.client.FulltextIndexHTable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.zookeeper.KeeperException;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class WuxiSql {
    /**
     * Opened once in the constructor and used for every query that main runs, through
     * getIndexHTable.
     */
    private FulltextIndexHTable indexHTable = null;

    /**
     * Keyed by the first input token, "1" to "7", and filled once by the static block below;
     * getQueryBuilder and getUsage only read it.
     */
    private static Map<String, Function> functionMap = new HashMap<String, Function>();
    /**
     * These field names are used in the queries, and DT is also the sort field in main.
     */
    private final static String HPHM = "f:g";
    private final static String DT = "f:y#b";
    private final static String KKBH = "f:b";

    private final static int limit = 100;

    static {
        functionMap.put("1", new Function1());
        functionMap.put("2", new Function2());
        functionMap.put("3", new Function3());
        functionMap.put("4", new Function4());
        functionMap.put("5", new Function5());
        functionMap.put("6", new Function6());
        functionMap.put("7", new Function7());
    }

    /**
     * buildQuery receives the whole token array, including the id at index 0, so its own arguments
     * start at index 1. It returns null when the argument count is wrong, and getQueryBuilder
     * turns that null into usage output.
     */
    interface Function {
        QueryBuilder buildQuery(Object... args);

        String getUsage();
    }

    static class Function1 implements Function {
        @Override
        public QueryBuilder buildQuery(Object... args) {
            if (args.length != 2) {
                return null;
            }
            return QueryBuilders.termQuery(HPHM, (String) args[1]);
        }

        @Override
        public String getUsage() {
            StringBuffer sb = new StringBuffer();
            sb.append("sql : select dt from chengdao_inceptor where hphm = \"鲁D528E8\" order by dt limit " + limit + ";").append("\n");
            sb.append("args: hphm(String)");
            return sb.toString();
        }
    }

    static class Function2 implements Function {
        @Override
        public QueryBuilder buildQuery(Object... args) {
            if (args.length != 2) {
                return null;
            }
            // The token is used unchanged as the wildcard pattern, so any wildcard characters must
            // come from the caller.
            return QueryBuilders.wildcardQuery(HPHM, (String) args[1]);
        }

        @Override
        public String getUsage() {
            StringBuffer sb = new StringBuffer();
            sb.append("sql : select dt from chengdao_inceptor where hphm like \"鲁D528E8\" order by dt " +
                    " limit " + limit + ";").append("\n");
            sb.append("args: hphm pattern(String)");
            return sb.toString();
        }
    }

    static class Function3 implements Function {
        @Override
        public QueryBuilder buildQuery(Object... args) {
            if (args.length < 2) {
                return null;
            }
            // Each plate token becomes a should clause, so a row matches if it has any of them; "3
            // A B C" gives three term clauses.
            BoolQueryBuilder qb = QueryBuilders.boolQuery();
            for (int i = 1; i < args.length; i++) {
                qb.should(QueryBuilders.termQuery(HPHM, (String) args[i]));
            }
            return qb;
        }

        @Override
        public String getUsage() {
            StringBuffer sb = new StringBuffer();
            sb.append("sql : select dt from chengdao_inceptor where hphm in (\"鲁D0H795\" ," +
                    "\"鲁D528E8\",\"鲁DT4\",\"鲁DTXXX\",\"鲁DT4058\") order by dt limit " + limit + ";").append("\n");
            sb.append("args: hphm(String) hphm(String) hphm(String) ......");
            return sb.toString();
        }
    }

    static class Function4 implements Function {
        @Override
        public QueryBuilder buildQuery(Object... args) {
            if (args.length != 2) {
                return null;
            }
            return QueryBuilders.termQuery(KKBH, (String) args[1]);
        }

        @Override
        public String getUsage() {
            StringBuffer sb = new StringBuffer();
            sb.append("sql : select dt from chengdao_inceptor where kkbh = \"370400100004\" order by dt " +
                    " limit " + limit + ";").append("\n");
            sb.append("args: kkbh(String)");
            return sb.toString();
        }
    }

    static class Function5 implements Function {
        @Override
        public QueryBuilder buildQuery(Object... args) {
            if (args.length != 3) {
                return null;
            }
            BoolQueryBuilder qb = QueryBuilders.boolQuery();
            // The dt token is parsed as a long; a non-numeric value throws NumberFormatException,
            // which nothing in this class catches, so main ends.
            qb.must(QueryBuilders.termQuery(DT, Long.parseLong((String) args[1])));
            qb.must(QueryBuilders.termQuery(HPHM, (String) args[2]));
            return qb;
        }

        @Override
        public String getUsage() {
            StringBuffer sb = new StringBuffer();
            sb.append("sql : select dt from chengdao_inceptor where dt = 9223370633649793807 and " +
                    " hphm = \"鲁P56729\"" +
                    "  order by dt  limit " + limit + ";").append("\n");
            sb.append("args: dt(String) hphm(String)");
            return sb.toString();
        }
    }

    static class Function6 implements Function {
        @Override
        public QueryBuilder buildQuery(Object... args) {
            if (args.length != 3) {
                return null;
            }
            BoolQueryBuilder qb = QueryBuilders.boolQuery();
            // Only an upper bound is set, so this matches every DT value less than or equal to the
            // given one.
            RangeQueryBuilder rqb = QueryBuilders.rangeQuery(DT);
            rqb.lte(Long.parseLong((String) args[1]));
            qb.must(rqb);
            qb.must(QueryBuilders.wildcardQuery(HPHM, (String) args[2]));
            return qb;
        }

        @Override
        public String getUsage() {
            StringBuffer sb = new StringBuffer();
            sb.append("sql : select dt from chengdao_inceptor where dt <= 9223370647735474807 and " +
                    "hphm like \"鲁A%3%6\" order by dt limit " + limit + ";").append("\n");
            sb.append("args: dt(String) hphm pattern(String)");
            return sb.toString();
        }
    }

    static class Function7 implements Function {
        @Override
        public QueryBuilder buildQuery(Object... args) {
            if (args.length < 4) {
                return null;
            }
            BoolQueryBuilder qb = QueryBuilders.boolQuery();
            BoolQueryBuilder dtQb = QueryBuilders.boolQuery();
            // Token layout trace: "7 2 d1 d2 h1 h2" gives dtNum 2, DT terms from args[2] and
            // args[3], and HPHM terms from args[4] on. Both groups are must clauses, so a row
            // needs one listed dt and one listed hphm. A dtNum larger than the tokens that follow
            // throws ArrayIndexOutOfBoundsException.
            int dtNum = Integer.parseInt((String) args[1]);
            for (int i = 0; i < dtNum; i++) {
                dtQb.should(QueryBuilders.termQuery(DT, (String) args[2 + i]));
            }
            BoolQueryBuilder hphmQb = QueryBuilders.boolQuery();

            for (int i = dtNum + 2; i < args.length; i++) {
                hphmQb.should(QueryBuilders.termQuery(HPHM, (String) args[i]));
            }
            qb.must(dtQb);
            qb.must(hphmQb);
            return qb;
        }

        @Override
        public String getUsage() {
            StringBuffer sb = new StringBuffer();
            sb.append("sql : select dt from chengdao_inceptor where " +
                    "dt in (9223370633651076807,9223370633649793807,9223370633650021807) " +
                    "and hphm in (\"鲁P56729\" ,\"鲁AA0356\",\"鲁DT4\",\"鲁DTXXX\",\"鲁DT4058\") " +
                    "order by dt limit " + limit + ";").append("\n");
            sb.append("args: dtNum(int) dt(String) dt(String) dt(String)... hphm(String) hphm(String)...");
            return sb.toString();
        }
    }

    /**
     * Exceptions from opening the index table propagate to the caller, and no instance is created.
     */
    public WuxiSql(Configuration conf, String tableName) throws IOException, KeeperException {
        indexHTable = new FulltextIndexHTable(conf, Bytes.toBytes(tableName));
    }

    /**
     * There are three ways to return null: no tokens, an unknown id, or a builder rejecting the
     * arguments. Each one prints the full usage to standard error first, and main skips the line
     * when it gets null.
     */
    public QueryBuilder getQueryBuilder(Object... args) {
        if (args.length < 1) {
            System.err.println(getUsage());
            return null;
        }
        String id = (String) args[0];
        Function function = functionMap.get(id);
        if (function == null) {
            System.err.println(getUsage());
            return null;
        }
        QueryBuilder qb = function.buildQuery(args);
        if (qb == null) {
            System.err.println(getUsage());
            return null;
        }
        return qb;
    }

    public FulltextIndexHTable getIndexHTable() {
        return indexHTable;
    }

    /**
     * Entries come out in HashMap iteration order, so the function ids are not listed in any
     * guaranteed order.
     */
    public String getUsage() {
        StringBuffer sb = new StringBuffer();
        sb.append("All support functions : ").append('\n');
        for (Map.Entry<String, Function> e : functionMap.entrySet()) {
            sb.append("Function id : " + e.getKey()).append('\n');
            sb.append("Function usage : " + e.getValue().getUsage()).append('\n');
        }
        return sb.toString();
    }

    /**
     * The only argument is the table name. The HBase configuration comes from
     * HBaseConfiguration.create, which reads the usual configuration files on the classpath.
     */
    public static void main(String[] args) throws IOException, KeeperException {
        if (args.length != 1) {
            System.err.println("tableName");
            return;
        }
        Configuration conf = HBaseConfiguration.create();
        WuxiSql wuxiSql = new WuxiSql(conf, args[0]);
        Scanner reader = new Scanner(System.in);
        String para;
        // The loop runs until standard input ends. An empty line splits to a single empty token,
        // which matches no id and so prints usage.
        while (reader.hasNextLine() && (para = reader.nextLine()) != null) {
            // Splitting on one space means doubled spaces produce empty tokens that count as
            // arguments: "1  X" gives three tokens, so Function1 rejects it.
            String[] paras = para.split(" ");
            QueryBuilder qb = wuxiSql.getQueryBuilder(paras);
            if (qb != null) {
                FieldSortBuilder sortBuilder = new FieldSortBuilder(DT);
                sortBuilder.order(SortOrder.ASC);
                // The Scan has no row range, so the query builder alone decides which rows come
                // back.
                Scan s = new Scan();
                List<SortBuilder> sbs = new ArrayList<SortBuilder>();
                sbs.add(sortBuilder);
                ResultScanner scanner = wuxiSql.getIndexHTable().getScanner(s, qb, sbs);
                StringBuffer sb = new StringBuffer();
                Result result;
                // Every result is collected before anything is printed; nothing here caps the
                // number of rows.
                while ((result = scanner.next()) != null) {
                    sb.append("result").append(result).append("\n");
                }
                System.err.println(sb.toString());
                scanner.close();
            }
        }
    }
}
