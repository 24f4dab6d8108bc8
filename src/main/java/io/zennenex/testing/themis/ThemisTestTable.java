/*
 * Each instance is one worker thread that loads the shared Themis table through its own HBase
 * connection and runs one kind of job, chosen by jobType, until quit() is called. The constructor
 * creates and fills the table the first time, and for a SCAN job it records the current sum of all
 * values as a baseline. run() dispatches to the job loop, which counts rows, commits and failures
 * and leaves a report line; setting jobDone last lets getReport and isFinished see that result.
 * TRANSACTION jobs move value between rows without changing the total, and the SCAN job checks
 * this by rescanning every second.
 */
package io.zennenex.testing.themis;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.commons.codec.binary.Hex;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.transaction.Transaction;
import org.apache.hadoop.hbase.transaction.TransactionGet;
import org.apache.hadoop.hbase.transaction.TransactionPut;
import org.apache.hadoop.hbase.transaction.TransactionScan;
import org.apache.hadoop.hbase.transaction.TransactionScanner;
import org.apache.hadoop.hbase.transaction.timestamp.BaseTimestampOracle;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

public class ThemisTestTable extends Thread{
	private final byte[] TABLENAME = Bytes.toBytes("ThemisTable");
	private final byte[] FAMILY = Bytes.toBytes("ThemisCF");
	private final byte[] QUALIFIER = Bytes.toBytes("Qualifer");
	private Configuration conf;
	private HConnection connection;
	private int maxUserID = 1000000;
	private int failedCommit;
	private int maxRowsPerTransaction;
	private int maxValue = 1000000;
	private Random rand;
	private long usedTime;
	private jobType type;
	private String reportMsg;
	private String errorMsg;
	private String exceptionMsg;
	/**
	 * Static and shared by all instances: slot n holds the common row for session n. The
	 * constructor grows the list and getCommonRow re-draws it.
	 */
	private static List<byte []> commonRowSet = new ArrayList<byte[]>();
	private int localSessionID = 0;
	private boolean overlap = false;
	private long totalVal;
	private static volatile long lastRefreshed;
	
	/**
	 * Written by quit() from another thread and polled on each pass of every job loop; it is
	 * volatile so the loop sees the change without locking.
	 */
	private volatile boolean quit = false;
	/**
	 * Written only at the end of run(), after reportMsg and failedCommit. Because the field is
	 * volatile, a reader that sees true also sees the final report.
	 */
	private volatile boolean jobDone = false;

	public enum jobType{
		SEQREAD,SEQWRITE,RANDREAD,RANDWRITE,TRANSACTION,SCAN
	}
	
	public ThemisTestTable (jobType job) throws IOException{
		this(job,1);
	}

	public ThemisTestTable(jobType job, int maxRowsPerTrans) throws IOException {
		this(job,maxRowsPerTrans,false,0);
	}

	public ThemisTestTable(jobType job, int maxRowsPerTrans, boolean isOverLap, int threadID)
			throws IOException {
		type = job;
		this.maxRowsPerTransaction = maxRowsPerTrans;
		rand = new Random(System.currentTimeMillis());
		conf = HBaseConfiguration.create();
		connection = HConnectionManager.createConnection(conf);
		createTable();
		String timeStampOracleCls = conf.get("themis.timestamp.oracle.class", BaseTimestampOracle.LocalTimestampOracle.class.getName());
		if (job == jobType.TRANSACTION){
			// Threads are grouped by maxRowsPerTransaction. With 4, threads 0 to 3 get session 0
			// and threads 4 to 7 get session 1, so each group of four shares one common row.
			localSessionID = threadID / maxRowsPerTransaction;
			// Pads the static list until this session's slot exists.
			while (commonRowSet.size() <= localSessionID) {
				commonRowSet.add(Bytes.toBytes(rand.nextInt(maxUserID)));
			}
		}
		if(job == jobType.SCAN){
			totalVal = scanTotal();
			System.out.println("Initial total sum is: " + totalVal);
		}
		this.overlap = isOverLap;
		System.out.println("use timestamp oracle class : " + timeStampOracleCls);
	}
	
	public String getReport() throws InterruptedException{
		// Polls once a second until run() finishes, so a call made before quit() blocks for as
		// long as the job keeps running.
		while(!jobDone){
			Thread.sleep(1000);
		}
		return this.reportMsg;
	}
	
	public String getErrorMsg(){
		return this.errorMsg;
	}
	
	public String getExceptionMsg(){
		return this.exceptionMsg;
	}
	
	public boolean isFinished(){
		return jobDone;
	}
	
	public void quit(){
		quit = true;
	}
	
	@Override
	public void run() {
		switch(type){
		case RANDREAD:
			randRead();
			break;
		case RANDWRITE:	
			randWrite();
			break;
		case SCAN:
			scanTable();
			break;
		case SEQREAD:
			seqRead();
			break;
		case SEQWRITE:
			seqWrite();
			break;
		case TRANSACTION:
			transactionTest();
			break;
		default:
			return;	
		}
		// Only the scan job's connection is used after run(), by scanTotal().
		if (type != jobType.SCAN) {
			try {
				connection.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		jobDone = true;
	}
	
	/**
	 * Rescans the whole table about once a second and prints whether the sum still equals the
	 * baseline taken at construction. An exception is printed and the loop carries on, so only
	 * quit() ends it.
	 */
	private void scanTable() {
		while (true) {
			if (quit) {
				break;
			}
			try {
				long val = scanTotal();
				Date cur = new Date();
				if (totalVal != val) {
					System.err.println(cur + "\t:Incorrect total sum : " + val);
				} else {
					System.out.println(cur + "\tCorrect total sum : " + val);
				}
				sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads every row's value in one Themis transaction and adds the values up. The sum is a long
	 * because 1,000,000 rows with values below 1,000,000 can reach about 10^12, far beyond the int
	 * range. Each value is read as a 4-byte int, which matches how fillTable and the write jobs
	 * store it.
	 */
	public long scanTotal() throws IOException {
		long value = 0;
		Transaction trans = new Transaction(conf, connection);
		TransactionScan scan = new TransactionScan();
		scan.addColumn(FAMILY, QUALIFIER);
		TransactionScanner scanner = trans.getScanner(TABLENAME, scan);
		Result res = null;
		while ((res = scanner.next()) != null) {
			value += Bytes.toInt(res.getValue(FAMILY, QUALIFIER));
		}
		scanner.close();
		return value;
	}

	public long getUsedTime(){
		return usedTime;
	}
	
	public int getMaxUserID(){
		return maxUserID;
	}
	
	public int getFailedCommit(){
		return failedCommit;
	}
	
	/**
	 * Creates the table with one column family marked THEMIS_ENABLE and fills it only when the
	 * table is missing; an existing table is only enabled if it is disabled. The finally block
	 * closes the admin even if one of these calls throws.
	 */
	private void createTable() throws IOException {
		HBaseAdmin admin = null;
		try{
			admin = new HBaseAdmin(connection);
			if (!admin.tableExists(TABLENAME)) {
				HTableDescriptor tableDesc = new HTableDescriptor(TABLENAME);
				HColumnDescriptor themisCF = new HColumnDescriptor(FAMILY);
				themisCF.setValue("THEMIS_ENABLE", "true");
				tableDesc.addFamily(themisCF);
				admin.createTable(tableDesc);
				fillTable();
			} else {
				System.out.println("Already Exsited Table"
						+ Bytes.toString(TABLENAME));
				if (!admin.isTableEnabled(TABLENAME)) {
					admin.enableTable(TABLENAME);
				}
	
			}
		}finally{
			if (admin != null){
				admin.close();
			}
		}
	}


	/**
	 * Writes a random value below maxValue into each row, keyed by the int row number, and sends
	 * the puts in batches through a plain HTable rather than a transaction. An IOException is
	 * printed and ends the fill.
	 */
	private void fillTable() {
		System.out.println("==========Start fill table :"
				+ Hex.encodeHexString(TABLENAME));
		int batch = 20;
 		try {
			HTable table = new HTable(conf, TABLENAME);
			for (int i = 0; i < maxUserID;) {
				List<Put> list = new ArrayList<Put>(batch);
				do {
					Put put = new Put(Bytes.toBytes(i));
					put.add(FAMILY, QUALIFIER,
							Bytes.toBytes(rand.nextInt(maxValue)));
					list.add(put);
				}while(i++ % batch !=0);
				table.put(list);
			}
			table.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("==========Finish fill table :"
				+ Hex.encodeHexString(TABLENAME));
	}
	
	/**
	 * Reads keys in order from 0 upward, grouping them into read-only transactions until quit(). A
	 * failed get or commit only increments failedCommit, and the next transaction carries on from
	 * the current key.
	 */
	private void seqRead(){
		long time = System.currentTimeMillis();
		int rows = 0;
		int commits = 0;
		while (true) {
			if (quit) {
				break;
			}
			try {
				Transaction transaction = new Transaction(connection);
				do{
					TransactionGet get = new TransactionGet(
							Bytes.toBytes(rows)).addColumn(FAMILY,
							QUALIFIER);
					transaction.get(TABLENAME, get);
				}while (rows++ % maxRowsPerTransaction != 0);
				transaction.commit();
				commits++;
			} catch (IOException e) {
				e.printStackTrace();
				failedCommit++;
			}
		}
		usedTime = System.currentTimeMillis() - time;
		reportMsg = "Sequtial Read: Total Rows: " + rows + " Total Transaction: " + commits +
				" Failed Transaction: " + failedCommit +
				" Total Used Time: " + usedTime;

	}
	
	/**
	 * Uses the same key order and grouping as seqRead, but writes a random value below maxValue to
	 * each key.
	 */
	private void seqWrite(){
		long time = System.currentTimeMillis();
		int rows = 0;
		int commits = 0;
		while (true) {
			if (quit) {
				break;
			}
			try {
				Transaction transaction = new Transaction(connection);
				do {
					TransactionPut put = new TransactionPut(
							Bytes.toBytes(rows))
							.add(FAMILY, QUALIFIER,
									Bytes.toBytes(rand.nextInt(maxValue)));
					transaction.put(TABLENAME, put);
				} while (rows++ % maxRowsPerTransaction != 0);
				transaction.commit();
				commits++;
			} catch (IOException e) {
				e.printStackTrace();
				failedCommit++;
			}
		}
		usedTime = System.currentTimeMillis() - time;
		reportMsg = "Sequtial Write: Total Rows: " + rows + " Total Transaction: " + commits +
				" Failed Transaction: " + failedCommit +
				" Total Used Time: " + usedTime + "\n";
	}
	
	/**
	 * Reads random keys below maxUserID, grouped as in seqRead; rows counts reads, not distinct
	 * keys.
	 */
	private void randRead(){
		long time = System.currentTimeMillis();
		int rows = 0;
		int commits = 0;
		while (true) {
			if (quit) {
				break;
			}
			try {
				Transaction transaction = new Transaction(connection);
				do {
					TransactionGet get = new TransactionGet(Bytes.toBytes(rand
							.nextInt(maxUserID))).addColumn(FAMILY, QUALIFIER);
					transaction.get(TABLENAME, get);
				} while (rows++ % maxRowsPerTransaction != 0);
				transaction.commit();
				commits++;
			} catch (IOException e) {
				e.printStackTrace();
				failedCommit++;
			}
		}
		usedTime = System.currentTimeMillis() - time;
		reportMsg = "Random Read: Total Rows: " + rows + " Total Transaction: " + commits +
				" Failed Transaction: " + failedCommit +
				" Total Used Time: " + usedTime + "\n";
	}
	
	private void randWrite(){
		long time = System.currentTimeMillis();
		int rows = 0;
		int commits = 0;
		while (true) {
			if (quit) {
				break;
			}
			try {
				Transaction transaction = new Transaction(connection);
				do {
					TransactionPut put = new TransactionPut(Bytes.toBytes(rand
							.nextInt(maxUserID))).add(FAMILY, QUALIFIER,
							Bytes.toBytes(rand.nextInt(maxValue)));
					transaction.put(TABLENAME, put);
				} while (rows++ % maxRowsPerTransaction != 0);
				transaction.commit();
				commits++;
			} catch (IOException e) {
				e.printStackTrace();
				failedCommit++;
			}
		}
		usedTime = System.currentTimeMillis() - time;
		reportMsg = "Random Write: Total Rows: " + rows + " Total Transaction: " + commits +
				" Failed Transaction: " + failedCommit +
				" Total Used Time: " + usedTime + "\n";
	}
	
	// Row shared by the threads of one session; the shared rows are re-drawn every two seconds
	private byte [] getCommonRow(){
    	long cur = System.currentTimeMillis();
    	// A caller that finds the last refresh more than 2000 ms old re-draws the rows of all
    	// sessions, not only its own.
    	if (cur > lastRefreshed + 2000){
    		lastRefreshed = System.currentTimeMillis();
    		for (int i =0 ; i < commonRowSet.size(); i++){
    			commonRowSet.set(i, Bytes.toBytes(rand.nextInt(maxUserID)));
    		}  		    		
    	}
        return commonRowSet.get(localSessionID);
    }
	
	/**
	 * Repeats a transfer until quit(). It reads a first row, which is the session's common row
	 * when overlap is set and a random row otherwise. It then reads maxRowsPerTransaction - 1
	 * random rows, moves part of the first row's value to the others and writes all the rows back
	 * in one commit. Any exception, including a failed commit, is counted in failedCommit without
	 * being printed.
	 */
	private void transactionTest(){
		long time = System.currentTimeMillis();
		Random rand = new Random();
		int rows = 0;
		int commits = 0;
		while (true) {
			if (quit) {
				break;
			}
			try {
				Transaction transaction = new Transaction(connection);
				List<Pair<byte[], byte[]>> list = new ArrayList<Pair<byte[], byte[]>>(
						maxRowsPerTransaction);
				byte[] userID;
		        if (overlap) {
		        	userID = getCommonRow();
		        } else {
		            userID = Bytes.toBytes(rand.nextInt(maxUserID));
		        }
				TransactionGet get = new TransactionGet(userID).addColumn(
						FAMILY, QUALIFIER);
				list.add(0, new Pair<byte[], byte[]>(userID, transaction.get(
						TABLENAME, get).getValue(FAMILY, QUALIFIER)));
				for (int j = 1; j < maxRowsPerTransaction; j++) {
					userID = Bytes.toBytes(rand.nextInt(maxUserID));
					get = new TransactionGet(userID).addColumn(FAMILY, QUALIFIER);
					byte[] value = transaction.get(TABLENAME, get).getValue(
							FAMILY, QUALIFIER);
					list.add(j, new Pair<byte[], byte[]>(userID, value));
				}
				// delta is drawn below the first row's value; a value of 0 makes nextInt throw, so
				// the attempt counts as failed.
				int v = Bytes.toInt(list.get(0).getSecond());
				int delta = rand.nextInt(v);
				int left = delta;
				for (int j = 1; j < maxRowsPerTransaction; j++) {
					// Each later row takes a random part of what is left; once left reaches 0,
					// nextInt throws and that attempt fails.
					int transfer = rand.nextInt(left);
					left -= transfer;
					byte [] value = Bytes.toBytes(Bytes.toInt(list.get(j).getSecond())+transfer);
					list.get(j).setSecond(value);
				}
				// The first row keeps v - delta + left and so loses exactly what the others
				// gained, which leaves the sum unchanged. Example: v 100, delta 30 and transfers
				// 10, 5 and 7 leave left at 8; the others gain 22 and the first row becomes 78.
				list.get(0).setSecond(Bytes.toBytes(v - delta + left));
				for (int j = 0; j < maxRowsPerTransaction; j++) {
					TransactionPut put = new TransactionPut(
							list.get(j).getFirst()).add(FAMILY, QUALIFIER,
							list.get(j).getSecond());
					transaction.put(TABLENAME, put);
				}
				transaction.commit();
				rows += maxRowsPerTransaction;
				commits++;
			} catch (Exception e) {
				failedCommit++;
			}
		}
		usedTime = System.currentTimeMillis() - time;
		reportMsg = "Transaction Test: Total Rows: " + rows + " Rows Per Transaction: " + 
				maxRowsPerTransaction +" Total Transaction: " + commits + " Failed Transaction: " +
				failedCommit + " Total Used Time: " + usedTime + "\n";
	}
	
}
