/*
 * Checks that concurrent transactions conserve money. run first seeds every customer row with a
 * random balance inside one transaction. It then starts 20 doBusiness threads, each making
 * businessNum transfers of 10 between neighbouring customers, and joins them. Finally it re-reads
 * every row in a fresh transaction and compares the sum with the seeded total. All threads share
 * one connection, the Random r and the inherited conf, family, qualifier and tableName, so the
 * connection must be opened in run before any thread starts.
 */
package io.zennenex.testing.smallcase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.transaction.Transaction;
import org.apache.hadoop.hbase.transaction.TransactionGet;
import org.apache.hadoop.hbase.transaction.TransactionPut;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

public class TestThemisTransaction extends TestCreateThemisTable {
	/**
	 * Rows are keyed prefix plus 0 to custnoNum-1, and each row holds a 4-byte int balance.
	 */
	int custnoNum = 100000;
	int businessNum = 1000;

	/**
	 * Sum of the seeded balances. With custnoNum 100000 and balances up to 9999 the largest total
	 * is 999,900,000, which still fits in the int totalAfter it is compared with.
	 */
	long totalFunds = 0;

	Random r = new Random(System.currentTimeMillis());
	String prefix = "Cust";

	HConnection connection = null;
	String errMsg = null;

	private static final Log LOG = LogFactory
			.getLog(TestThemisTransaction.class);

	/**
	 * Generate two neighbouring customer ids starting from startNo; the last
	 * customer wraps around to the first one.
	 */
	private Pair<byte[], byte[]> genCustnos(int startNo) {
		Pair<byte[], byte[]> p = new Pair<byte[], byte[]>();
		p.setFirst(Bytes.toBytes(prefix + startNo));
		// For example, startNo 5 gives Cust5 and Cust6, while startNo 99999 gives Cust99999 and
		// Cust0.
		p.setSecond(Bytes.toBytes(prefix + (startNo == (custnoNum - 1) ? 0 : (startNo + 1))));
		return p;
	}

	/**
	 * A thread that imitates a business: in one transaction it moves funds
	 * from one customer's account to another customer's account.
	 */
	private class doBusiness extends Thread {
		@Override
		public void run() {
			for (int i = 0; i < businessNum; i++) {
				int startNo = r.nextInt(custnoNum);
				Pair<byte[], byte[]> custnos = genCustnos(startNo);
				try {
					// Each iteration uses its own Transaction. An IOException from a read, write
					// or commit is printed and that transfer is dropped, so the loop still runs
					// businessNum times.
					Transaction t = new Transaction(conf, connection);
					TransactionGet g = new TransactionGet(custnos.getFirst())
							.addColumn(family, qualifier);
					Result result = t.get(tableName.toBytes(), g);
					// Debits 10 from the first row and credits 10 to the second, so each committed
					// transfer leaves the overall sum unchanged; nothing stops a balance from
					// going negative.
					TransactionPut p = new TransactionPut(custnos.getFirst())
							.add(family, qualifier, Bytes.toBytes(Bytes
									.toInt(result.getColumnLatestCell(family,
											qualifier).getValue()) - 10));
					t.put(tableName.toBytes(), p);

					g = new TransactionGet(custnos.getSecond()).addColumn(
							family, qualifier);
					result = t.get(tableName.toBytes(), g);
					p = new TransactionPut(custnos.getSecond()).add(family,
							qualifier, Bytes.toBytes(Bytes.toInt(result
									.getColumnLatestCell(family, qualifier)
									.getValue()) + 10));
					t.put(tableName.toBytes(), p);

					t.commit();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			LOG.info("doBusiness finished.");
		}
	}

	@Override
	public void run() throws Exception {
		super.run();
		// create a connection, every thread will create transaction
		// concurrently
		connection = HConnectionManager.createConnection(conf);

		// Initial account funds for customers
		Transaction t = new Transaction(conf, connection);
		for (int i = 0; i < custnoNum; i++) {
			int f = r.nextInt(10000);
			TransactionPut p = new TransactionPut(Bytes.toBytes(prefix + i))
					.add(family, qualifier, Bytes.toBytes(f));
			totalFunds += f;
			t.put(tableName.toBytes(), p);
		}
		// All 100000 seed writes go out in this single commit.
		t.commit();

		// Start threads to do business
		List<doBusiness> threads = new ArrayList<doBusiness>(20);
		for (int i = 0; i < 20; i++) {
			threads.add(new doBusiness());
		}
		for (Thread tt : threads) {
			tt.start();
		}
		for (Thread tt : threads) {
			tt.join();
		}

		// Check if funds equal
		t = new Transaction(conf, connection);
		int totalAfter = 0;
		for (int i = 0; i < custnoNum; i++) {
			TransactionGet g = new TransactionGet(Bytes.toBytes(prefix + i))
					.addColumn(family, qualifier);
			Result result = t.get(tableName.toBytes(), g);
			totalAfter += Bytes.toInt(result.getColumnLatestCell(family, qualifier)
					.getValue());
		}
		connection.close();
		// The int totalAfter is widened to long for this comparison, and the test passes only when
		// the transfers left the total unchanged.
		isSucc = (totalAfter == totalFunds);

		// On failure errMsg carries the expected and observed sums; on success it stays null.
		if (isSucc)
			report = "funds equal";
		else
			errMsg = "funds not equal, expetc " + totalFunds + ", get "
					+ totalAfter;
	}

	@Override
	public String generateErrorMsg() {
		return errMsg;
	}

}
