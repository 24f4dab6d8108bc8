/*
 * Runs a single BaseTable SEQREAD job for five minutes (300000 ms) without transactions. It then
 * stops the job and builds a report from the elapsed time and the job's own report.
 */
package io.zennenex.testing.themis;

import io.zennenex.testing.framework.Test;

import java.io.IOException;

public class BaseSeqRead implements Test {
	private String report = null;
	private BaseTable table;

	public BaseSeqRead() {
		try {
			table = new BaseTable(BaseTable.JobType.SEQREAD);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void startup() throws Exception {
		System.out.println("Start Seq Read Test Without Transaction");
	}

	@Override
	public void teardown() throws Exception {
		System.out.println("Finish Seq Read Test Without Transaction");

	}

	@Override
	public void run() throws Exception {

		long before = System.currentTimeMillis();
		table.start();

		// The reader keeps going until quit is set here. getReport and jobSucceed later block
		// until its thread has set isDone.
		Thread.sleep(300000L);
		table.quit();
		long after = System.currentTimeMillis();

		report = "Seq Read w/o Transaction:\n" + "Threads:\t 1\n"
				+ "Time Spended (seconds):\t" + (after - before) + "\n";
		report += table.getReport();
	}

	@Override
	public boolean isSucc() {
		// Blocks until the job finishes, then returns whether it ended without an IOException.
		return table.jobSucceed();
	}

	@Override
	public String generateReport() {
		return report;
	}

	@Override
	public String generateErrorMsg() {
		return table.getErrorMsg();
	}
}
