/*
 * Runs a concurrent bank-transfer load test on an HBase transactional table and checks that the
 * total fund stays constant. run first scans every account and requires the sum to equal 100 times
 * the row count. It then starts 20 DoBusiness threads, each making random transfers of 10 to the
 * next account, while CountTps prints committed transfers per second. After the threads finish,
 * run scans again and repeats the sum check. The connection has to be opened in startup before run
 * and closed in teardown.
 */
package io.zennenex.testing.performance;

import io.zennenex.testing.framework.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.transaction.Transaction;
import org.apache.hadoop.hbase.transaction.TransactionGet;
import org.apache.hadoop.hbase.transaction.TransactionPut;
import org.apache.hadoop.hbase.transaction.TransactionScan;
import org.apache.hadoop.hbase.transaction.TransactionScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

public class TestTransactionPerformance implements Test {
    /**
     * One connection is shared by the scans and by every business thread's transactions.
     */
    private HConnection connection = null;
    Configuration conf = HBaseConfiguration.create();
    final String tableQualifier = "themisBulkLoad";
    final byte[] family = Bytes.toBytes("f");
    final byte[] qualifier = Bytes.toBytes("fund");
    TableName tableName = null;
    String report = null;
    String errMsg = null;
    boolean isSucc = false;
    /**
     * Transfers per thread. The report counts the committed transfers, at most
     * bussinessThreadNum * businessNum, which is 200000 with these values.
     */
    int businessNum = 10000;
    /**
     * Set by the scan at the start of run and read by the business threads to choose account
     * numbers. It is reset and recounted by the final scan.
     */
    int accountNum = 0;
    Random r = new Random(System.currentTimeMillis());
    /**
     * Incremented only after commit returns, so transfers that failed are not counted; CountTps
     * and the report read it.
     */
    AtomicLong count = new AtomicLong(0);
    /**
     * Created in run before any thread starts, because both thread classes read it as soon as they
     * begin.
     */
    CountDownLatch latch = null;
    int bussinessThreadNum = 20;

    @Override
    public void startup() throws Exception {
        connection = HConnectionManager.createConnection(conf);
    }

    @Override
    public void teardown() throws Exception {
        connection.close();
    }

    // Pairs an account with the next one, wrapping the last account around to the first.
    private Pair<byte[], byte[]> genCustnos(int startNo) {
        Pair<byte[], byte[]> p = new Pair<byte[], byte[]>();
        p.setFirst(Bytes.toBytes("" + startNo));
        p.setSecond(Bytes.toBytes("" + (startNo == accountNum - 1 ? 0 : startNo + 1)));
        return p;
    }

    /**
     * A transfer subtracts 10 from one account and adds 10 to its neighbour inside one
     * transaction, so a committed transfer leaves the table total unchanged.
     */
    private class DoBusiness extends Thread {
        @Override
        public void run() {
            try {
                for (int i = 0; i < businessNum; i++) {
                    // If the scan found no rows, accountNum is 0 and nextInt throws
                    // IllegalArgumentException. That exception is not caught here, so the thread
                    // ends after the finally block counts down.
                    int startNo = r.nextInt(accountNum);

                    Pair<byte[], byte[]> custnos = genCustnos(startNo);

                    try {
                        Transaction t = new Transaction(conf, connection);
                        TransactionGet g = new TransactionGet(custnos.getFirst()).addColumn(family, qualifier);
                        Result result = t.get(tableName.toBytes(), g);
                        // Funds are stored as decimal strings, so they are parsed, changed by 10
                        // and written back as strings.
                        String fund = Bytes.toString(result.getColumnLatestCell(family, qualifier).getValue());
                        TransactionPut p = new TransactionPut(custnos.getFirst()).add(family, qualifier,
                                Bytes.toBytes(Long.parseLong(fund) - 10 + ""));
                        t.put(tableName.toBytes(), p);

                        g = new TransactionGet(custnos.getSecond()).addColumn(family, qualifier);
                        result = t.get(tableName.toBytes(), g);
                        fund = Bytes.toString(result.getColumnLatestCell(family, qualifier).getValue());
                        p = new TransactionPut(custnos.getSecond()).add(family, qualifier,
                                Bytes.toBytes(Long.parseLong(fund) + 10 + ""));
                        t.put(tableName.toBytes(), p);
                        t.commit();
                        count.addAndGet(1);
                    } catch (IOException e) {
                        // A failed transfer is printed and skipped without counting, and the loop
                        // goes on to the next one.
                        e.printStackTrace();
                    }
                }
            } finally {
                // Each business thread counts down once, after all its transfers or when one
                // throws. CountTps stops once every thread has done so.
                latch.countDown();
            }
        }
    }

    /**
     * Prints the change in the committed count since its previous pass, roughly once per second.
     * The first line comes before any sleep, so it shows everything committed so far.
     */
    private class CountTps extends Thread {
        @Override
        public void run() {
            long preCount = 0;
            long currentCount = 0;
            while (latch.getCount() != 0) {
                currentCount = count.get();
                System.err.println("TPS : " + (currentCount - preCount));
                preCount = currentCount;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void run() throws Exception {
        tableName = TableName.valueOf(Bytes.toBytes(tableQualifier));

        TransactionScan tScan = new TransactionScan();
        tScan.addColumn(family, qualifier);
        Transaction transaction = new Transaction(conf, connection);
        TransactionScanner scanner = transaction.getScanner(tableName.toBytes(), tScan);

        Result result = null;

        long totalFund = 0;
        accountNum = 0;
        long bt = System.currentTimeMillis();
        while ((result = scanner.next()) != null) {
            Cell cell = result.getColumnLatestCell(family, qualifier);
            String s = Bytes.toString(cell.getValue());
            totalFund += Long.parseLong(s);
            accountNum++;
        }
        scanner.close();

        long et = System.currentTimeMillis();

        // The starting state must average 100 per account; for example, 1000 rows must sum to
        // exactly 100000, or run records an error and stops before any transfers.
        if (accountNum * 100 != totalFund) {
            errMsg = "Init total fund not equal, expert " + accountNum * 100
                    + ", actual : " + totalFund + ", time : " + (et - bt) + " ms.";
            return;
        }

        long scanTime1 = et - bt;

        List<DoBusiness> threads = new ArrayList<DoBusiness>(bussinessThreadNum);

        for (int i = 0; i < bussinessThreadNum; i++) {
            threads.add(new DoBusiness());
        }

        latch = new CountDownLatch(bussinessThreadNum);
        CountTps countThread = new CountTps();
        countThread.start();

        for (Thread tt : threads) {
            tt.start();
        }
        // The timer starts after every thread has been started, so thread start-up time is not
        // included.
        bt = System.currentTimeMillis();
        for (Thread tt : threads) {
            tt.join();
        }

        // CountTps sees the latch reach zero only after its current sleep ends, so businessTime
        // can include up to about a second of waiting.
        countThread.join();
        et = System.currentTimeMillis();

        long businessTime = et - bt;

        // A new transaction reads the state after all commits, reusing the same column scan as the
        // first pass.
        transaction = new Transaction(conf, connection);
        scanner = transaction.getScanner(tableName.toBytes(), tScan);

        result = null;
        totalFund = 0;
        accountNum = 0;
        bt = System.currentTimeMillis();
        while ((result = scanner.next()) != null) {
            Cell cell = result.getColumnLatestCell(family, qualifier);
            String s = Bytes.toString(cell.getValue());
            totalFund += Long.parseLong(s);
            accountNum++;
        }
        scanner.close();

        et = System.currentTimeMillis();

        if (accountNum * 100 != totalFund) {
            errMsg = "Total fund after business not equal, expert " + accountNum * 100
                    + ", actual : " + totalFund + ", time : " + (et - bt) + " ms.";
            return;
        }

        long scanTime2 = (et - bt);

        isSucc = true;

        // The report gives the transfers actually committed, which can be fewer than the 200000
        // attempted.
        report = "Scan time before business " + scanTime1 + " ms, finish transaction num : "
                + count.get() + ", time : " + businessTime
                + "ms, scan time after business " + scanTime2 + " ms.";
    }

    @Override
    public boolean isSucc() {
        return isSucc;
    }

    @Override
    public String generateReport() {
        return report;
    }

    @Override
    public String generateErrorMsg() {
        return errMsg;
    }
}
