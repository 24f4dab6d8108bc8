/*
 * A thread that loads a plain HBase table without transactions. The constructor makes sure
 * HbaseTestTable with family cf exists, filling it with random values when it is first created.
 * run then picks a sequential-read, random-read or random-write loop from JobType and repeats it
 * until quit is called. Each loop stores a one-line report before run sets isDone, and jobSucceed
 * and getReport poll that flag once a second. Callers should therefore start the thread and call
 * quit before asking for results.
 */
package io.zennenex.testing.themis;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.codec.binary.Hex;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;

public class BaseTable extends Thread {
	private HConnection connection;
	private Configuration conf;
	protected final byte[] TABLENAME = Bytes.toBytes("HbaseTestTable");
	protected final byte[] FAMILY = Bytes.toBytes("cf");
	protected final byte[] QUALIFIER = Bytes.toBytes("Total");
	private Random rand = new Random(System.currentTimeMillis());
	/**
	 * Row keys are 4-byte ints from 0 up to this bound, and stored values are random ints below
	 * maxValue.
	 */
	private final int maxUserID = 1000000;
	private final int maxValue = 1000000;
	private boolean isSucceed = false;
	private String report = null;
	private String errorMsg="";
	private JobType type;
	/**
	 * quit and isDone are volatile because one thread writes them and another polls them.
	 * isSucceed and report are written before isDone is set, so a reader that sees isDone true
	 * also sees their final values.
	 */
	private volatile boolean quit = false;
	private volatile boolean isDone = false;
	
	public static enum JobType {
		SEQREAD, RANDREAD, WRITE
	};

	

	public BaseTable(JobType jobType) throws IOException{
		type = jobType;
		conf = HBaseConfiguration.create();
		connection = HConnectionManager.createConnection(conf);
		// createTable replaces conf and connection with its own, and this close releases that
		// connection.
		createTable();
		connection.close();
	}

	@Override
	public void run()  {
		try{
		switch (type) {
		case SEQREAD:
			seqRead();
			break;
		case RANDREAD:
			randRead();
			break;
		case WRITE:
			writeTest();
			break;
		default:
			errorMsg+="Unsupport Job Type";
			break;
		}
		// Reached after every switch branch, including the unsupported-type one, so only an
		// IOException leaves isSucceed false.
		isSucceed = true;
		}catch(IOException e)
		{
			errorMsg+="Failed to open Table";
			isSucceed = false;
			e.printStackTrace();
		}
		isDone = true;
	}
	
	public boolean jobSucceed() {
		try {
			// Polls once a second and returns only after run has finished, so if the thread was
			// never started this loop never ends.
			while (!isDone) {
				Thread.sleep(1000);
			}
			System.out.println("Waiting job to finish\n");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return isSucceed;
	}
	
	public String getErrorMsg() {
		return errorMsg;
	}
	
	public int testRows() {
		return maxUserID;
	}
	public void quit() {
		quit = true;
	}
	
	public boolean isFinish() {
		return isDone;
	}
	
	private void createTable() throws IOException {
		HBaseAdmin admin = null;
		try {
			conf = HBaseConfiguration.create();
			connection = HConnectionManager.createConnection(conf);
			admin = new HBaseAdmin(connection);

			// An existing table is only re-enabled when needed and is not refilled, so earlier
			// data is reused.
			if (!admin.tableExists(TABLENAME)) {
				HTableDescriptor tableDesc = new HTableDescriptor(
						TableName.valueOf(TABLENAME));
				HColumnDescriptor themisCF = new HColumnDescriptor(FAMILY);
				tableDesc.addFamily(themisCF);
				admin.createTable(tableDesc);
				fillTable();
			} else {
				System.out.println("Already Exsited Table" + Bytes.toString(TABLENAME));
				if (!admin.isTableEnabled(TABLENAME)) {
					admin.enableTable(TABLENAME);
				}
			}

		} finally {
			if (admin != null)
				admin.close();
		}
	}

	private void fillTable() {
		System.out.println("==========Start fill table :"
				+ Hex.encodeHexString(TABLENAME));
		HTable table;
		int batch = 20;
		try {
			// An IOException stops the filling at that point; it is printed here and does not
			// reach the constructor.
			table = new HTable(conf, TABLENAME);
			int i = 0;
			while (i < maxUserID) {
				List<Put> list = new ArrayList<Put>(batch);
				// collect puts until the row index reaches a multiple of batch
				do {
					Put put = new Put(Bytes.toBytes(i));
					put.add(FAMILY, QUALIFIER,
							Bytes.toBytes(rand.nextInt(maxValue)));
					list.add(put);
				} while (i++ % batch != 0);
				table.put(list);
			}
			table.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("==========Finish fill table :"
				+ Hex.encodeHexString(TABLENAME));
	}
	
	public String getReport () {
		try {
			while (!isDone) {
				Thread.sleep(1000);
			}
			System.out.println("Waiting job to finish\n");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return report;
	}
	
	private void seqRead() throws IOException 	
	{
		HTable table = new HTable(conf, TABLENAME);
		int i = 0;
		long before = System.currentTimeMillis();
		while (quit==false) {
			// Keys cycle 0, 1, ..., maxUserID-1 and back to 0, and i counts every get issued.
			Get g = new Get(Bytes.toBytes((i++) % maxUserID));
			table.get(g);
		}
		long after = System.currentTimeMillis();
		report = "[ Sequetial Read ]"+"Total Used time: "+(after - before) + "s" + "Total read rows: "
				+ i+"\n";
		table.close();
	}

	private void randRead() throws IOException {
		HTable table = new HTable(conf, TABLENAME);
		int i = 0;
		long before = System.currentTimeMillis();

		while (quit == false) {
			// Each get asks only for cf:Total on a uniformly random key.
			Get get = new Get(Bytes.toBytes(rand.nextInt(maxUserID)))
					.addColumn(FAMILY, QUALIFIER);
			table.get(get);
			i++;
		}
		long after = System.currentTimeMillis();
		report = "[ Random Read ] Total Used time: "+(after - before) + "s" + "Total read rows: "
				+ i+"\n";
		table.close();
	}

	private void writeTest() throws IOException
	{
		HTable table = new HTable(conf, TABLENAME);
		int i = 0;
		long before = System.currentTimeMillis();

		while (quit == false) {
			// Each put overwrites cf:Total of a random key below maxUserID, so writes stay inside
			// the key range that fillTable populates.
			Put put = new Put(Bytes.toBytes(rand.nextInt(maxUserID))).add(
					FAMILY, QUALIFIER, Bytes.toBytes(rand.nextInt(maxValue)));
			table.put(put);
			i++;
		}
		long after = System.currentTimeMillis();
		report = "[ Random Write ] Total Used time: "+(after - before) + "s" + "Total write rows: "
				+ i+"\n";
		table.close();
	}
	
}
