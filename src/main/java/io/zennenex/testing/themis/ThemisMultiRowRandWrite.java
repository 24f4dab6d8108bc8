/*
 * Follows the same pattern as the multi-row read test but with RANDWRITE jobs and a one-minute
 * run. 24 jobs with four rows per transaction are started together and told to quit. Their failed
 * commits are then summed and each job's report is appended.
 */
package io.zennenex.testing.themis;

import io.zennenex.testing.framework.Test;

import java.util.ArrayList;
import java.util.List;

public class ThemisMultiRowRandWrite implements Test {
	private ThemisTestTable table;
	private boolean isSucceed = true;
	private String report;
	private String errorMsg;
	
	private int numThreads = 24;
	private int rowsPerTrans = 4;

	@Override
	public void startup() throws Exception {
		System.out.println("Start Themis Multi Row Random Write Test");
	}

	@Override
	public void teardown() throws Exception {
		System.out.println("Finish Themis Multi Row Random Write Test");
		
	}

	@Override
	public void run() throws Exception{
		int failedTrans = 0;

		List<ThemisTestTable> list = new ArrayList<ThemisTestTable>(numThreads);
		// Started before the jobs are created, so Used time, in milliseconds, counts construction
		// plus the 60-second wait.
		long pre = System.currentTimeMillis();
		for (int i = 0; i < numThreads; ++i) {
			// Every job receives the same rowsPerTrans, and the report prints that value.
			list.add(new ThemisTestTable(ThemisTestTable.jobType.RANDWRITE,
					rowsPerTrans));
		}
		for (ThemisTestTable job : list) {
			job.start();
		}
		// wait for 1 minute
		Thread.sleep(60000);
		for (ThemisTestTable job : list) {
			job.quit();
		}
		for (ThemisTestTable job : list) {
			// The getFailedCommit totals from all jobs feed the Failed Transactions line.
			failedTrans += job.getFailedCommit();
		}

		long post = System.currentTimeMillis();
		report = "[ Multi Rows Random Write Test ]\n"
				+ "\t Total Runing Threads:\t" + numThreads + "\n"
				+ "\t Rows Per Transcation:\t" + rowsPerTrans + "\n"
				+ "\t Failed Transactions:\t" + failedTrans + "\n"
				+ "\t Used time:\t" + (post - pre)+"\n";
		for (ThemisTestTable job : list) {
			report += job.getReport();
		}

	}

	@Override
	public boolean isSucc() {
		return isSucceed;
	}

	@Override
	public String generateReport() {
		return report;
	}

	@Override
	public String generateErrorMsg() {
		return errorMsg;
	}

}
